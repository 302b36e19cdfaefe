/*
 * Collects generation parameters in a fluent builder and starts tasks from them. launchTasks
 * passes the builder to GreetingTextFactory, which creates count tasks, and then starts each one
 * in list order; launchSingleTask is the case with count 1. TextGenConfig carries a prompt, a
 * model and a format, which are handed to each task.
 */
package com.ixlevia.posters.generation;

import com.ixlevia.photostudio.data.PhotoPath;

import java.util.List;

public class TaskLauncher {

    /**
     * Each field stays null until its setter is called, and every setter returns this so the calls
     * can be chained.
     */
    public static final class TaskParamsBuilder {
        List<Text> texts;
        List<PhotoPath> photos;
        TextGenConfig textGenConfig;

        public static TaskParamsBuilder newBuilder() {
            return new TaskParamsBuilder();
        }

        public TaskParamsBuilder setPhotos(List<PhotoPath> photos) {
            this.photos = photos;
            return this;
        }

        public TaskParamsBuilder setTextGenConfig(TextGenConfig textGenConfig) {
            this.textGenConfig = textGenConfig;
            return this;
        }

        public TaskParamsBuilder setTexts(List<Text> texts) {
            this.texts = texts;
            return this;
        }
    }

    public static void launchTasks(TaskParamsBuilder taskParamsBuilder, int count,
                                   Task.StyleTaskListener listener) {
        List<Task> greetingTasks =
                GreetingTextFactory.createGreetingTasks(taskParamsBuilder, count, listener);
        // All tasks are created before any is started, so they share the greeting text chosen when
        // the list was built.
        for (Task task : greetingTasks) {
            task.start();
        }
    }

    public static void launchSingleTask(TaskParamsBuilder taskParamsBuilder,
                                        Task.StyleTaskListener listener) {
        launchTasks(taskParamsBuilder, 1, listener);
    }

    /**
     * All three fields are final and set only in the constructor, and they are exposed through
     * getters alone.
     */
    public static final class TextGenConfig {

        private final String prompt;
        private final Text2Image.Model model;
        private final Text2Image.Format format;

        public TextGenConfig(String prompt, Text2Image.Model model, Text2Image.Format format) {
            this.prompt = prompt;
            this.model = model;
            this.format = format;
        }

        public Text2Image.Format getFormat() {
            return format;
        }

        public Text2Image.Model getModel() {
            return model;
        }

        public String getPrompt() {
            return prompt;
        }
    }
}
