/*
 * Part of the Parse stand-in: reads one of its data files from stubs/data (or the folder that
 * -Dstandin.data names).
 */
package com.parse;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

final class StandInData {

    private StandInData() {
    }

    static JsonObject read(String name) throws IOException {
        File file = new File(System.getProperty("standin.data", "stubs/data"), name);
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }
}
