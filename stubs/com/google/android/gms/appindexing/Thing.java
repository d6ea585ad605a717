package com.google.android.gms.appindexing;

import android.net.Uri;

/**
 * Stand-in for Play app indexing's Thing, which no registry here serves: a holder of what its
 * builder is given.
 */
public class Thing {
    public final String name;
    public final Uri url;

    Thing(String name, Uri url) {
        this.name = name;
        this.url = url;
    }

    public static class Builder {
        private String name;
        private Uri url;

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setUrl(Uri url) {
            this.url = url;
            return this;
        }

        public Thing build() {
            return new Thing(name, url);
        }
    }
}
