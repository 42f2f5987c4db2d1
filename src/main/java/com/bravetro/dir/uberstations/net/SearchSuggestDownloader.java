/*
 * Fetches artist-name suggestions for typed text, and SuggestParser adds them to the caller's list
 * during parsing.
 */
package com.bravetro.dir.uberstations.net;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import com.bravetro.dir.uberstations.DarFmUrls;
import com.bravetro.dir.uberstations.parser.SuggestParser;

public final class SearchSuggestDownloader extends AbstractDownloader {

    /**
     * Sends out a single suggestion query to dar.fm
     */
    public final int querySuggestions(String query, ArrayList<String> results) {

        // -2 is returned only when encoding fails; every other result comes from parseXml.
        int err = -2;

        try {
            // format query
            String q = query.trim().replaceAll("\\s+", "* *");
            // Each run of whitespace becomes * * and the URL wraps the whole in *, so foo bar is
            // sent as *foo*+*bar*, one wildcard term per word.
            q = URLEncoder.encode(q, "UTF-8");
            final String url = DarFmUrls.apiBase() + "/songartist.php?partner_token=YOUR_PARTNER_TOKEN&q=*" + q
                    + "*&index=uniartist";

            // download results
            final SuggestParser parserTool = new SuggestParser(results);
            err = parseXml(url, parserTool);

        } catch (UnsupportedEncodingException err0) {
            Log.e("SearchAutoCompleteQuery", "query() -> " + err0.getMessage());
            err = -2;
        }
        return err;
    }
}
