/*
 * Finds the English words of a subtitle with their character offsets, and fills in timing and
 * vocabulary data from the segment's tokens by locating each token's text in order. currentIndex
 * and isPlayed then use those word times, or the word's position within the segment's time span,
 * to choose which word playback has reached.
 */
package com.braletor.android.letstube.player;

import com.braletor.android.letstube.player.PlayerModels.Subtitle;
import com.braletor.android.letstube.player.PlayerModels.Token;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SubtitleWordResolver {
  /**
   * Letter runs joined by apostrophes or hyphens, so "don't" and "well-known" are single words and
   * digits never form a word.
   */
  private static final Pattern WORD_PATTERN =
      Pattern.compile("[A-Za-z]+(?:['’-][A-Za-z]+)*");

  /**
   * start and end are character offsets into textEn, with end exclusive. Times of -1 mean unknown.
   */
  static final class Word {
    final int start;
    final int end;
    final String text;
    double startTime = -1.0;
    double endTime = -1.0;
    String vocabularyId = "";
    String type = "";

    Word(int start, int end, String text) {
      this.start = start;
      this.end = end;
      this.text = text;
    }
  }

  static List<Word> words(Subtitle segment) {
    List<Word> output = new ArrayList<>();
    Matcher matcher = WORD_PATTERN.matcher(segment.textEn);
    while (matcher.find()) {
      output.add(new Word(matcher.start(), matcher.end(), matcher.group()));
    }
    if (segment.tokens.isEmpty()) {
      return output;
    }

    // Each match moves searchStart forward, so tokens are matched left to right and repeated words
    // map to successive occurrences. A token that is not found is skipped without moving the
    // search point.
    int searchStart = 0;
    for (Token token : segment.tokens) {
      String raw = token.text == null ? "" : token.text;
      int start = indexOfIgnoreCase(segment.textEn, raw, searchStart);
      if (start < 0) {
        raw = raw.trim();
        start = indexOfIgnoreCase(segment.textEn, raw, searchStart);
      }
      if (start < 0) {
        continue;
      }
      int end = start + raw.length();
      searchStart = end;
      List<Word> overlapping = new ArrayList<>();
      for (Word word : output) {
        // Half-open overlap test between the word span and the token span.
        if (Math.max(word.start, start) < Math.min(word.end, end)) {
          overlapping.add(word);
        }
      }
      // Spread the token's time span evenly over the words it covers.
      for (int index = 0; index < overlapping.size(); index++) {
        Word word = overlapping.get(index);
        // Example: a "New York" token at 10.0–11.0 gives "New" 10.0–10.5 and "York" 10.5–11.0.
        // Without a valid span, the token's times are copied as they are.
        if (token.startTime >= 0 && token.endTime > token.startTime) {
          double duration = token.endTime - token.startTime;
          word.startTime = token.startTime + (duration * index / overlapping.size());
          word.endTime =
              token.startTime + (duration * (index + 1) / overlapping.size());
        } else {
          word.startTime = token.startTime;
          word.endTime = token.endTime;
        }
        // Vocabulary data is attached only when the token covers exactly one word.
        if (overlapping.size() == 1) {
          word.vocabularyId = token.vocabularyId;
          word.type = token.type;
        }
      }
    }
    return output;
  }

  /**
   * Starts from an estimate based on position in time, with the ratio capped at 0.999 to keep the
   * index in range. It then raises the index to the last word whose known start has passed, and
   * never lowers it. Example: in a 0–10 s segment with 5 words, time 3 gives floor(0.3 × 5) = 1,
   * which becomes 3 if word 3 starts at 2.8.
   */
  static int currentIndex(List<Word> words, Subtitle segment, double time) {
    if (words.isEmpty()) {
      return -1;
    }
    double duration = Math.max(0.01, segment.endTime - segment.startTime);
    double ratio = Math.max(0, Math.min(0.999, (time - segment.startTime) / duration));
    int proportional = Math.min(words.size() - 1, (int) Math.floor(ratio * words.size()));
    int current = proportional;
    for (int index = 0; index < words.size(); index++) {
      Word word = words.get(index);
      if (word.startTime >= 0 && time >= word.startTime) {
        current = Math.max(current, index);
      }
      if (word.startTime >= 0
          && word.endTime > word.startTime
          && time >= word.startTime
          && time < word.endTime) {
        current = Math.max(current, index);
      }
    }
    return current;
  }

  /**
   * Uses the word's own start time when known; otherwise the word counts as played once it is at
   * or before the current index.
   */
  static boolean isPlayed(
      int index, List<Word> words, Subtitle segment, double time) {
    if (words.get(index).startTime >= 0) {
      return time >= words.get(index).startTime;
    }
    return index <= currentIndex(words, segment, time);
  }

  private static int indexOfIgnoreCase(String value, String needle, int start) {
    // A null or empty needle reports no match, so empty tokens are skipped.
    if (needle == null || needle.isEmpty()) {
      return -1;
    }
    return value.toLowerCase(Locale.US)
        .indexOf(needle.toLowerCase(Locale.US), Math.max(0, start));
  }
}
