/*
 * Stand-in for the Parse SDK (a sign-in and data service not rebuilt here): initialize only
 * keeps the configuration. The data of the stand-in lies in the app (current user and
 * installation) and in stubs/data/parse.json (the rows that queries read).
 */
package com.parse;

import android.content.Context;

public class Parse {

    private static Configuration configuration;

    public static void initialize(Configuration config) {
        configuration = config;
    }

    static Context getApplicationContext() {
        return configuration.context;
    }

    public static final class Configuration {
        final Context context;

        private Configuration(Context context) {
            this.context = context;
        }

        public static final class Builder {
            private final Context context;

            public Builder(Context context) {
                this.context = context.getApplicationContext();
            }

            public Builder applicationId(String applicationId) {
                return this;
            }

            public Builder clientKey(String clientKey) {
                return this;
            }

            public Builder server(String server) {
                return this;
            }

            public Configuration build() {
                return new Configuration(context);
            }
        }
    }
}
