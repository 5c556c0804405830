/*
 * Supplies a browser User-Agent string picked uniformly at random from a fixed table of five,
 * through one static method. The class cannot be instantiated.
 */
package au.com.soltedex.rainradar;

import java.util.Random;

/**
 * Hands out one of a few common browser User-Agent strings, picked at random for each request.
 */
public class RandomUserAgentProvider {
    private static final String[] USER_AGENTS = {
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36",
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.2 Safari/605.1.15",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:121.0) Gecko/20100101 Firefox/121.0",
            "Mozilla/5.0 (iPhone; CPU iPhone OS 17_2 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.2 Mobile/15E148 Safari/604.1",
            "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
    };
    /**
     * One generator is shared by all callers. java.util.Random is thread-safe, so concurrent calls
     * need no extra lock.
     */
    private static final Random sRandom = new Random();

    private RandomUserAgentProvider() {
    }

    public static String nextUserAgent() {
        // nextInt(5) yields 0 to 4, so every index is in range and each of the five strings has
        // the same chance.
        return USER_AGENTS[sRandom.nextInt(USER_AGENTS.length)];
    }
}
