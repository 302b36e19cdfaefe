/*
 * Builds poster generation tasks that share one randomly chosen Russian greeting, a title and a
 * body picked from five fixed pairs. createGreetingTasks makes count tasks, each with a background
 * taken from the style, plus the builder's photos and text generation config and the same text
 * list.
 */
package com.ixlevia.posters.generation;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

class GreetingTextFactory {
    private static List<Text> createGreetingTexts() {
        String title;
        String body;
        List<Text> texts = new ArrayList<>();
        // nextInt(5) gives a value from 0 to 4; values 0 to 3 pick their own pair, and 4 falls
        // through to the last branch.
        int variant = new Random().nextInt(5);
        if (variant == 0) {
            title = "С Днем Рождения";
            body = "Желаем вам мирного неба, здоровья, достижения всего-всего!";
        } else if (variant == 1) {
            title = "Мирного понедельника";
            body = "Пусть сегодня все получается";
        } else if (variant == 2) {
            title = "С Новым Годом и Рождеством Христовым!";
            body = "Пусть в ваш дом придет мир, благополучие, счастье, радость и веселье. Достатка и благополучия.";
        } else if (variant == 3) {
            title = "Христос воскрес!";
            body = "Балгословений вам и вашей семье! Мира, любви, добра!";
        } else {
            title = "Поздравляем с юбилеем";
            body = "Наш дорогой и самый близкий человек, от всего сердца мы хотим поздравить тебя с этим прекрасным праздником и пожелать только всего самого наилучшего в этой жизни. Пусть все мечта сбываются. ";
        }
        // The title is added before the body, so index 0 of the list is always the title.
        texts.add(new Text(Text.Type.TITLE, title));
        texts.add(new Text(Text.Type.TEXT, body));
        return texts;
    }

    static List<Task> createGreetingTasks(TaskLauncher.TaskParamsBuilder taskParamsBuilder, int count, Task.StyleTaskListener styleTaskListener) {
        List<Task> tasks = new ArrayList<>();
        // The texts are chosen once, so all count tasks share the same list instance, and a count
        // of 0 returns an empty list.
        List<Text> greetingTexts = createGreetingTexts();
        for (int i = 0; i < count; i++) {
            // The second argument is 1 when photos were supplied and 0 otherwise; the photos must
            // be set on the builder, because a null list throws here.
            tasks.add(new Task(Task.BackgroundType.FROM_STYLE, !taskParamsBuilder.photos.isEmpty() ? 1 : 0, taskParamsBuilder.photos, greetingTexts, styleTaskListener, taskParamsBuilder.textGenConfig));
        }
        return tasks;
    }
}
