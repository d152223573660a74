/*
 * Static helpers that build a two-entry string Bundle and a StringBuilder that starts with a
 * prefix; the private constructor stops instantiation.
 */
package unnamed;

import android.os.Bundle;

/**
 * Builds the bundles and messages of the error reports.
 */
public final class MessageBuilder {

    private MessageBuilder() {
    }

    public static Bundle bundleOf(String key1, String value1, String key2, String value2) {
        Bundle bundle = new Bundle();
        bundle.putString(key1, value1);
        // If key2 equals key1, this put overwrites value1.
        bundle.putString(key2, value2);
        return bundle;
    }

    public static StringBuilder builder(String prefix) {
        return new StringBuilder(prefix);
    }
}
