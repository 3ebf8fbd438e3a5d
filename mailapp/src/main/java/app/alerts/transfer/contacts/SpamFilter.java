/*
 * Holds the spam checks the alert pipeline runs on a message. isWhitelisted and matchSpamPhrase
 * are plain lookups, while classify relies on word counts that refreshModel builds from the
 * training table. Until refreshModel has run on both kinds of message, classify returns 0.
 * refreshModel and classify are synchronized on the instance, so a classification never sees
 * counts that are half rebuilt. The script checks are static and need no instance.
 */
package app.alerts.transfer.contacts;

import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.alerts.transfer.provider.AlertContract;

/**
 * The spam checks of the alert pipeline: the user's whitelist (whitelist table), the script
 * filters, the phrase filter and a naive Bayes classifier trained on the messages the user marked
 * (training table, column isSpam). The reason codes it returns are those of the spam log: 9 adult,
 * 10 drugs, 11 marketing, 12 porn star.
 */
public class SpamFilter {

    /**
     * Row i yields reason code 9 + i, so the rows must stay in reason-code order; phrases are
     * matched as substrings of the lowercased text.
     */
    private static final String[][] PHRASES = {
        { "adult dating", "hot singles", "xxx", "sex chat" },
        { "viagra", "cialis", "online pharmacy", "no prescription" },
        { "limited time offer", "act now", "100% free", "you have been selected", "risk-free" },
        { "porn star", "pornstar" },
    };
    private static final int FIRST_PHRASE_REASON = 9;

    private final Context context;
    /**
     * Maps each word to the number of times it appears in spam training subjects and bodies;
     * hamWords does the same for the other messages.
     */
    private final Map<String, Integer> spamWords = new HashMap<>();
    private final Map<String, Integer> hamWords = new HashMap<>();
    /**
     * The message counts give the class priors, and the totals of counted words serve as the
     * smoothing denominators.
     */
    private int spamMessages;
    private int hamMessages;
    private int spamTotal;
    private int hamTotal;

    public SpamFilter(Context context) {
        this.context = context;
    }

    /** Whether an entry of the whitelist (an address, or a domain such as "@example.com") is in sender. */
    public boolean isWhitelisted(String sender) {
        if (sender == null) {
            return false;
        }
        String address = sender.toLowerCase(Locale.ROOT);
        // The whitelist is queried on every call, so new entries take effect at once.
        try (Cursor cursor = context.getContentResolver().query(AlertContract.whitelistUri,
                new String[] { "address" }, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String entry = cursor.getString(0);
                // Blank entries are skipped, since they would otherwise match every sender. The
                // other entries match as substrings of the lowercased sender.
                if (entry != null && !entry.trim().isEmpty()
                        && address.contains(entry.trim().toLowerCase(Locale.ROOT))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The reason code of the first spam phrase in text, or 0 when there is none. */
    public int matchSpamPhrase(String text) {
        if (text == null) {
            return 0;
        }
        String lower = text.toLowerCase(Locale.ROOT);
        // Rows are tried in order and the first match wins: text holding both a drug phrase and a
        // marketing phrase gives 10, wherever each appears in the text.
        for (int i = 0; i < PHRASES.length; i++) {
            for (String phrase : PHRASES[i]) {
                if (lower.contains(phrase)) {
                    return FIRST_PHRASE_REASON + i;
                }
            }
        }
        return 0;
    }

    /** Counts the words of the training messages anew. */
    public synchronized void refreshModel() {
        spamWords.clear();
        hamWords.clear();
        spamMessages = hamMessages = spamTotal = hamTotal = 0;
        try (Cursor cursor = context.getContentResolver().query(AlertContract.trainingUri,
                new String[] { "subject", "body", "isSpam" }, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                // Any value other than 1 counts the message as good mail.
                boolean spam = cursor.getInt(2) == 1;
                Map<String, Integer> counts = spam ? spamWords : hamWords;
                // Subject and body words share one count map, and both add to the class's word
                // total.
                int words = count(cursor.getString(0), counts) + count(cursor.getString(1), counts);
                if (spam) {
                    spamMessages++;
                    spamTotal += words;
                } else {
                    hamMessages++;
                    hamTotal += words;
                }
            }
        }
    }

    /**
     * The probability that text is spam, from the trained word counts (Laplace smoothing); 0 while
     * the training holds no spam or no good message to compare with.
     */
    public synchronized double classify(String text) {
        // Without both classes, one prior would be the log of 0, so the method returns 0 instead.
        if (spamMessages == 0 || hamMessages == 0) {
            return 0.0;
        }
        Map<String, Integer> words = new HashMap<>();
        count(text, words);
        // The vocabulary is the sum of both maps' sizes, so a word found in both is counted once
        // in each.
        int vocabulary = spamWords.size() + hamWords.size();
        double spamScore = Math.log((double) spamMessages / (spamMessages + hamMessages));
        double hamScore = Math.log((double) hamMessages / (spamMessages + hamMessages));
        for (Map.Entry<String, Integer> word : words.entrySet()) {
            // Laplace smoothing gives a word never seen in a class a count of 1, which keeps its
            // log term finite. Example: a word seen 3 times among 100 spam words, with a
            // vocabulary of 50, adds its count times log(4/150) to the spam score.
            spamScore += word.getValue() * Math.log((get(spamWords, word.getKey()) + 1.0) / (spamTotal + vocabulary));
            hamScore += word.getValue() * Math.log((get(hamWords, word.getKey()) + 1.0) / (hamTotal + vocabulary));
        }
        // Turns the two log scores into P(spam) = 1/(1+e^(ham-spam)). Equal scores give 0.5, and a
        // spam score 2 higher gives about 0.88.
        return 1.0 / (1.0 + Math.exp(hamScore - spamScore));
    }

    private static int get(Map<String, Integer> counts, String word) {
        Integer n = counts.get(word);
        return n == null ? 0 : n;
    }

    /** Adds the words (letters and digits, at least two) of text to counts; returns their number. */
    private static int count(String text, Map<String, Integer> counts) {
        int n = 0;
        if (text == null) {
            return n;
        }
        // Splitting on runs of anything but letters and digits can leave a leading empty token,
        // and the length test drops it along with single characters. Example: "Hi, a 2x!" adds
        // "hi" and "2x" and returns 2.
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (word.length() >= 2) {
                counts.put(word, get(counts, word) + 1);
                n++;
            }
        }
        return n;
    }

    public static boolean containsHan(String text) {
        return containsScript(text, Character.UnicodeScript.HAN);
    }

    public static boolean containsCyrillic(String text) {
        return containsScript(text, Character.UnicodeScript.CYRILLIC);
    }

    public static boolean containsArabic(String text) {
        return containsScript(text, Character.UnicodeScript.ARABIC);
    }

    private static boolean containsScript(String text, Character.UnicodeScript script) {
        if (text == null) {
            return false;
        }
        // Steps by code point, so a character outside the basic plane, stored as two chars, is
        // checked as one.
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            if (Character.UnicodeScript.of(codePoint) == script) {
                return true;
            }
            i += Character.charCount(codePoint);
        }
        return false;
    }
}
