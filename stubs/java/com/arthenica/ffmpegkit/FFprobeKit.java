/*
 * Probes one file synchronously with ffprobe, asking only for -show_streams and keeping each
 * stream's codec_type and codec_name, whereas ffmpeg-kit's MediaInformation also carries the
 * format, duration, bitrate and tags.
 */
package com.arthenica.ffmpegkit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for ffmpeg-kit's FFprobeKit: runs the machine's ffprobe binary and reads its JSON. */
public class FFprobeKit {
    public static MediaInformationSession getMediaInformation(String path) {
        return new MediaInformationSession(probe(path));
    }

    static MediaInformation probe(String path) {
        try {
            Process process = new ProcessBuilder("ffprobe", "-v", "error", "-print_format", "json",
                    "-show_streams", path)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            process.getOutputStream().close();
            String json = readAll(process.getInputStream());
            if (process.waitFor() != 0) {
                return null;
            }
            JSONObject root = new JSONObject(json);
            List<StreamInformation> streams = new ArrayList<>();
            JSONArray array = root.optJSONArray("streams");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject stream = array.getJSONObject(i);
                streams.add(new StreamInformation(stream.optString("codec_type", null), stream.optString("codec_name", null)));
            }
            return new MediaInformation(streams);
        } catch (IOException | JSONException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }
}
