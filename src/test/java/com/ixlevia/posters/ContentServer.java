package com.ixlevia.posters;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import app.context.ContentUrls;

/**
 * Runs stubs/server/content_server.py on a free port for a test and points the app's content URLs
 * at it (ContentUrls.PROPERTY); close() stops it and clears the setting.
 */
public final class ContentServer implements AutoCloseable {
    private final Process process;
    public final String baseUrl;

    private ContentServer(Process process, int port) {
        this.process = process;
        this.baseUrl = "http://127.0.0.1:" + port;
    }

    public static ContentServer start() throws IOException {
        File script = new File("stubs/server/content_server.py");
        Process process = new ProcessBuilder("python3", script.getPath(), "0")
                .redirectError(ProcessBuilder.Redirect.appendTo(new File("target/content-server.log")))
                .start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line = out.readLine();
        if (line == null || !line.startsWith("READY ")) {
            process.destroy();
            throw new IOException("content server did not start: " + line);
        }
        ContentServer server = new ContentServer(process, Integer.parseInt(line.substring(6).trim()));
        System.setProperty(ContentUrls.PROPERTY, server.baseUrl);
        return server;
    }

    @Override
    public void close() {
        System.clearProperty(ContentUrls.PROPERTY);
        process.destroy();
    }
}
