package com.qz.nearby.business.engine;

import static com.qz.nearby.business.utils.LogUtils.LOGD;
import static com.qz.nearby.business.utils.LogUtils.makeLogTag;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;
import com.qz.nearby.business.R;
import com.qz.nearby.business.data.DataManifest;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the static JSON data files the server (R.string.api_host) publishes: the manifest at
 * /data/manifest lists the data files (banners, supermarkets; see DataManifest), and each
 * supermarket's products are at /data/ProductList/<supermarket id>. Calls do network I/O and
 * must run off the UI thread.
 */
public class RemoteJsonDataFetcher {
    private static final String TAG = makeLogTag(RemoteJsonDataFetcher.class);

    private final String mHost;

    public RemoteJsonDataFetcher(Context context) {
        mHost = context.getString(R.string.api_host);
    }

    /**
     * Fetches the manifest, then the data files it lists, in its order (DataManifest.INDEX_*).
     * Returns null when the manifest lists none.
     */
    public String[] fetchDataIfNewer() throws IOException {
        DataManifest manifest = new Gson().fromJson(fetch(new URL(mHost + "/data/manifest")),
                DataManifest.class);
        if (manifest == null || manifest.dataFiles == null || manifest.dataFiles.length == 0) {
            LOGD(TAG, "fetchDataIfNewer() : no data files");
            return null;
        }
        // File names are relative to the host's root (or full URLs).
        URL root = new URL(mHost + "/");
        String[] data = new String[manifest.dataFiles.length];
        for (int i = 0; i < data.length; i++) {
            data[i] = fetch(new URL(root, manifest.dataFiles[i]));
        }
        return data;
    }

    /** The ProductList JSON of the supermarket. */
    public String fetchProducts(String supermarketId) throws IOException {
        return fetch(new URL(mHost + "/data/ProductList/" + Uri.encode(supermarketId)));
    }

    private String fetch(URL url) throws IOException {
        LOGD(TAG, "fetch() : " + url);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            // An error status makes getInputStream throw an IOException.
            InputStream in = conn.getInputStream();
            try {
                return IOUtils.toString(in, "UTF-8");
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }
}
