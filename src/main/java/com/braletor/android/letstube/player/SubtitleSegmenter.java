/*
 * Splits long subtitle segments into shorter parts and caches the results in memory and on disk.
 * splitCached builds a hash key from the input, then checks an LRU memory map, then a JSON file in
 * the app cache directory, and only on a double miss runs split. split sends each segment through
 * splitSegment, which cuts the token list at scored boundaries (chooseChunkEnd, buildChunk) and
 * shares the Chinese text out over the parts by weight (splitChineseText). Fresh results are
 * written to disk, and the oldest files are pruned past the limit.
 */
package com.braletor.android.letstube.player;

import android.content.Context;

import com.braletor.android.letstube.player.PlayerModels.Subtitle;
import com.braletor.android.letstube.player.PlayerModels.Token;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class SubtitleSegmenter {
  /**
   * shouldSplit uses the first three limits: more than 22 words, more than 140 characters, or more
   * than 8 s together with more than 16 words.
   */
  private static final int LONG_CHARACTER_LIMIT = 140;
  private static final int LONG_WORD_LIMIT = 22;
  private static final double LONG_DURATION_LIMIT = 8.0;
  /**
   * chooseChunkEnd only considers ends whose part holds 4 to 16 words, and scores each one by its
   * distance from 13 words and 5 s.
   */
  private static final int MINIMUM_WORDS = 4;
  private static final int MAXIMUM_WORDS = 16;
  private static final int TARGET_WORDS = 13;
  private static final double TARGET_DURATION = 5.0;

  /**
   * Both the hash and the key prefix include this value, so changing it gives every input a new
   * key and old cache files are no longer found.
   */
  private static final String ALGORITHM_VERSION = "v3";
  private static final int MAXIMUM_MEMORY_CACHE_ENTRIES = 8;
  private static final int MAXIMUM_DISK_CACHE_ENTRIES = 32;
  private static final Pattern TEXT_TOKEN = Pattern.compile("\\S+");
  /**
   * Matches a token ending in sentence or clause punctuation, optionally followed by closing
   * brackets or quotes, e.g. "done.)".
   */
  private static final Pattern STRONG_BOUNDARY =
      Pattern.compile("[.!?;:][)\\\"'\\]]*$");
  private static final Pattern COMMA_BOUNDARY =
      Pattern.compile(",[)\\\"'\\]]*$");
  /**
   * Compared against normalized token text, so "But," counts as "but".
   */
  private static final Set<String> SOFT_BOUNDARIES =
      new HashSet<>(
          Arrays.asList(
              "and", "but", "or", "while", "because", "if", "so", "then"));
  /**
   * Each entry is one code point and is compared against single characters of the Chinese text, in
   * both full-width and ASCII forms.
   */
  private static final Set<String> CHINESE_BREAKS =
      new HashSet<>(
          Arrays.asList("，", "。", "！", "？", "；", "：", "、", ",", ".", "!", "?", ";", ":"));
  /**
   * The access-order LinkedHashMap (third argument true) makes get refresh an entry's recency, and
   * removeEldestEntry drops the least recently used entry once more than 8 are held. On a hit,
   * callers get the stored list object itself.
   */
  private static final Map<String, List<Subtitle>> MEMORY_CACHE =
      Collections.synchronizedMap(
          new LinkedHashMap<String, List<Subtitle>>(16, 0.75F, true) {
            @Override
            protected boolean removeEldestEntry(
                Map.Entry<String, List<Subtitle>> eldest) {
              return size() > MAXIMUM_MEMORY_CACHE_ENTRIES;
            }
          });

  private SubtitleSegmenter() {}

  /**
   * The second pass rebuilds each part with index set to its position in the flattened list. For
   * example, two inputs where the first becomes three parts get indices 0, 1, 2 and 3.
   */
  static List<Subtitle> split(List<Subtitle> segments) {
    List<Subtitle> expanded = new ArrayList<>();
    for (Subtitle segment : segments) {
      expanded.addAll(splitSegment(segment));
    }
    List<Subtitle> ordered = new ArrayList<>();
    for (int index = 0; index < expanded.size(); index++) {
      Subtitle segment = expanded.get(index);
      ordered.add(
          new Subtitle(
              segment.id,
              segment.sourceSubtitleId,
              segment.videoId,
              index,
              segment.startTime,
              segment.endTime,
              segment.textEn,
              segment.textZh,
              segment.tokens));
    }
    return ordered;
  }

  /**
   * Looks up the memory cache, then the disk cache, then computes. A disk hit is copied into
   * memory and its file timestamp is refreshed, so pruning treats it as recently used. Write
   * failures are ignored, and the computed result is still returned.
   */
  static List<Subtitle> splitCached(
      Context context, String serverId, List<Subtitle> segments) {
    String key = cacheKey(serverId, segments);
    List<Subtitle> memory = MEMORY_CACHE.get(key);
    if (memory != null) {
      return memory;
    }
    File directory = new File(context.getCacheDir(), "letstube-subtitle-segments");
    File file = new File(directory, key + ".json");
    List<Subtitle> disk = readCache(file);
    if (disk != null) {
      MEMORY_CACHE.put(key, disk);
      file.setLastModified(System.currentTimeMillis());
      return disk;
    }
    List<Subtitle> result = split(segments);
    MEMORY_CACHE.put(key, result);
    writeCache(directory, file, result);
    return result;
  }

  /**
   * wordPrefix holds running word totals, so tokens [a, b) hold wordPrefix[b] - wordPrefix[a]
   * words. For example, tokens "New York", "is" count 2 and 1, which gives prefix 0, 2, 3.
   */
  private static List<Subtitle> splitSegment(Subtitle segment) {
    List<Token> tokens = tokens(segment);
    int[] wordPrefix = new int[tokens.size() + 1];
    for (int index = 0; index < tokens.size(); index++) {
      wordPrefix[index + 1] =
          wordPrefix[index] + tokenWordCount(tokens.get(index));
    }
    int wordCount = wordPrefix[tokens.size()];
    if (!shouldSplit(segment, wordCount) || tokens.size() <= 1) {
      return Collections.singletonList(segment);
    }
    List<Chunk> chunks = new ArrayList<>();
    int start = 0;
    while (start < tokens.size()) {
      int boundary = chooseChunkEnd(segment, tokens, wordPrefix, start);
      // Stops if an end fails to move past start, which would otherwise loop forever.
      if (boundary <= start) {
        break;
      }
      chunks.add(buildChunk(segment, tokens, wordPrefix, start, boundary));
      start = boundary;
    }
    // A single chunk means no real cut was made, so the original segment is kept unchanged.
    if (chunks.size() <= 1) {
      return Collections.singletonList(segment);
    }
    List<String> chineseParts =
        splitChineseText(segment.textZh, chunks);
    List<Subtitle> output = new ArrayList<>();
    // The first part keeps the original id and later parts get "::part-2", "::part-3" and so on.
    // Every part keeps the parent's index until split renumbers them.
    String sourceId = segment.serverId();
    for (int index = 0; index < chunks.size(); index++) {
      Chunk chunk = chunks.get(index);
      output.add(
          new Subtitle(
              index == 0 ? segment.id : segment.id + "::part-" + (index + 1),
              sourceId,
              segment.videoId,
              segment.index,
              chunk.startTime,
              chunk.endTime,
              chunk.textEn,
              chineseParts.get(index),
              chunk.tokens));
    }
    return output;
  }

  /**
   * Example: 20 words over 10 s with 100 characters splits, since 20 > 16 and 10 > 8. The same
   * text spoken over 6 s does not split.
   */
  private static boolean shouldSplit(Subtitle segment, int wordCount) {
    double duration = segment.endTime - segment.startTime;
    return wordCount > LONG_WORD_LIMIT
        || segment.textEn.length() > LONG_CHARACTER_LIMIT
        || (duration > LONG_DURATION_LIMIT && wordCount > MAXIMUM_WORDS);
  }

  /**
   * Fallback tokens are whitespace-separated pieces with times of -1, so tokenTime interpolates
   * them.
   */
  private static List<Token> tokens(Subtitle segment) {
    if (segment.tokens != null && !segment.tokens.isEmpty()) {
      return segment.tokens;
    }
    List<Token> fallback = new ArrayList<>();
    Matcher matcher = TEXT_TOKEN.matcher(segment.textEn);
    while (matcher.find()) {
      fallback.add(new Token(matcher.group(), -1.0, -1.0, "", ""));
    }
    return fallback;
  }

  /**
   * Counts whitespace-separated words in the token, with a minimum of 1, so even an empty or null
   * token takes up one word.
   */
  private static int tokenWordCount(Token token) {
    String text = token.text == null ? "" : token.text.trim();
    return Math.max(1, text.isEmpty() ? 0 : text.split("\\s+").length);
  }

  private static double tokenTime(
      Subtitle segment,
      Token token,
      int index,
      int count,
      boolean start) {
    // A time of 0 or below, or a non-finite time, counts as missing.
    double time = start ? token.startTime : token.endTime;
    if (Double.isFinite(time) && time > 0.0) {
      return time;
    }
    // Without a usable token time, interpolate by token position.
    double duration = Math.max(0.0, segment.endTime - segment.startTime);
    // Token i starts at i/count and ends at (i+1)/count of the segment. For example, in a 10–20 s
    // segment with 5 tokens, token 2 ends at 10 + 10 × 3/5 = 16 s.
    double fraction =
        count > 0 ? (double) (start ? index : index + 1) / count : 0.0;
    return segment.startTime + duration * fraction;
  }

  private static int chooseChunkEnd(
      Subtitle segment,
      List<Token> tokens,
      int[] wordPrefix,
      int start) {
    // Once 20 words or fewer remain, they all become the final part, so only that part can exceed
    // 16 words (the other exception is the fallback below). The 16-word check is covered by the
    // 20-word one.
    int remainingWords = wordPrefix[tokens.size()] - wordPrefix[start];
    if (remainingWords <= MAXIMUM_WORDS
        || remainingWords <= 20) {
      return tokens.size();
    }
    List<Candidate> candidates = new ArrayList<>();
    // Word totals only grow with end, so the loop breaks at the first end above 16 words.
    for (int end = start + 1; end <= tokens.size(); end++) {
      int words = wordPrefix[end] - wordPrefix[start];
      if (words < MINIMUM_WORDS) {
        continue;
      }
      if (words > MAXIMUM_WORDS) {
        break;
      }
      Token last = tokens.get(end - 1);
      Token next = end < tokens.size() ? tokens.get(end) : null;
      double startTime =
          tokenTime(segment, tokens.get(start), start, tokens.size(), true);
      double endTime =
          tokenTime(segment, last, end - 1, tokens.size(), false);
      double duration = Math.max(0.0, endTime - startTime);
      // Favour punctuation and conjunction boundaries near the target size and duration.
      double score = 0.0;
      if (STRONG_BOUNDARY.matcher(last.text.trim()).find()) {
        score += 18.0;
      } else if (COMMA_BOUNDARY.matcher(last.text.trim()).find()) {
        score += 10.0;
      }
      if (next != null && SOFT_BOUNDARIES.contains(normalized(next.text))) {
        score += 4.0;
      }
      if (SOFT_BOUNDARIES.contains(normalized(last.text))) {
        score += 2.0;
      }
      score -= Math.abs(words - TARGET_WORDS) * 1.8;
      score -= Math.abs(duration - TARGET_DURATION) * 0.8;
      candidates.add(new Candidate(end, words, score));
    }
    // The list is empty when no end gives 4–16 words, for example when the first token alone holds
    // 17 words. The fallback then takes tokens until at least 13 words are gathered, or takes all
    // the rest.
    if (candidates.isEmpty()) {
      int running = 0;
      for (int end = start + 1; end <= tokens.size(); end++) {
        running += tokenWordCount(tokens.get(end - 1));
        if (running >= TARGET_WORDS) {
          return end;
        }
      }
      return tokens.size();
    }
    // Sorts by highest score first, and on a tie by word count nearest 13. Because List.sort is
    // stable, any remaining tie keeps the earlier end.
    candidates.sort(
        (left, right) -> {
          int scoreOrder = Double.compare(right.score, left.score);
          if (scoreOrder != 0) {
            return scoreOrder;
          }
          return Integer.compare(
              Math.abs(left.words - TARGET_WORDS),
              Math.abs(right.words - TARGET_WORDS));
        });
    return candidates.get(0).end;
  }

  /**
   * Joins the token texts with single spaces. The start time is clamped into the segment's range.
   * The end time is capped at the segment's end and kept no lower than the computed start.
   */
  private static Chunk buildChunk(
      Subtitle segment,
      List<Token> tokens,
      int[] wordPrefix,
      int start,
      int end) {
    List<Token> chunkTokens =
        new ArrayList<>(tokens.subList(start, end));
    StringBuilder builder = new StringBuilder();
    for (Token token : chunkTokens) {
      if (builder.length() > 0) {
        builder.append(' ');
      }
      builder.append(token.text);
    }
    double startTime =
        tokenTime(segment, chunkTokens.get(0), start, tokens.size(), true);
    double endTime =
        tokenTime(
            segment,
            chunkTokens.get(chunkTokens.size() - 1),
            end - 1,
            tokens.size(),
            false);
    return new Chunk(
        chunkTokens,
        builder.toString(),
        Math.max(
            segment.startTime,
            Math.min(startTime, segment.endTime)),
        Math.max(
            startTime,
            Math.min(endTime, segment.endTime)),
        wordPrefix[end] - wordPrefix[start]);
  }

  /**
   * Seeds a 64-bit FNV-1a hash and feeds it the version, the server id, and each segment's id,
   * times and both texts, plus each token's text and times. Any change to these gives a new key of
   * the form "v3-" plus unsigned hex.
   */
  private static String cacheKey(String serverId, List<Subtitle> segments) {
    long hash = 0xcbf29ce484222325L;
    hash = appendHash(hash, ALGORITHM_VERSION);
    hash = appendHash(hash, serverId == null ? "" : serverId);
    for (Subtitle segment : segments) {
      hash = appendHash(hash, segment.id);
      hash = appendHash(hash, Double.toString(segment.startTime));
      hash = appendHash(hash, Double.toString(segment.endTime));
      hash = appendHash(hash, segment.textEn);
      hash = appendHash(hash, segment.textZh);
      for (Token token : segment.tokens) {
        hash = appendHash(hash, token.text);
        hash = appendHash(hash, Double.toString(token.startTime));
        hash = appendHash(hash, Double.toString(token.endTime));
      }
    }
    return ALGORITHM_VERSION + '-' + Long.toUnsignedString(hash, 16);
  }

  // 64-bit FNV-1a over the UTF-8 bytes of the value.
  private static long appendHash(long hash, String value) {
    byte[] bytes =
        (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
    for (byte item : bytes) {
      // The mask makes the signed byte an unsigned value from 0 to 255 before the XOR.
      hash ^= item & 0xff;
      hash *= 0x100000001b3L;
    }
    return hash;
  }

  /**
   * Returns null when the file is missing or any read or parse step throws, so the caller
   * recomputes. Lines are joined without newlines, which JSON does not need, and array elements
   * that are not objects are skipped.
   */
  private static List<Subtitle> readCache(File file) {
    if (!file.isFile()) {
      return null;
    }
    try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
      StringBuilder builder = new StringBuilder();
      String line;
      while ((line = reader.readLine()) != null) {
        builder.append(line);
      }
      JSONArray array = new JSONArray(builder.toString());
      List<Subtitle> output = new ArrayList<>();
      for (int index = 0; index < array.length(); index++) {
        JSONObject item = array.optJSONObject(index);
        if (item != null) {
          output.add(new Subtitle(item));
        }
      }
      return output;
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Caching is best effort, and any exception is swallowed.
   */
  private static void writeCache(
      File directory, File file, List<Subtitle> segments) {
    try {
      if (!directory.exists() && !directory.mkdirs()) {
        return;
      }
      JSONArray array = new JSONArray();
      for (Subtitle segment : segments) {
        JSONObject item = new JSONObject();
        item.put("id", segment.id);
        item.put("sourceSubtitleId", segment.sourceSubtitleId);
        item.put("videoId", segment.videoId);
        item.put("index", segment.index);
        item.put("startTime", segment.startTime);
        item.put("endTime", segment.endTime);
        item.put("textEn", segment.textEn);
        item.put("textZh", segment.textZh);
        JSONArray tokens = new JSONArray();
        for (Token token : segment.tokens) {
          JSONObject tokenItem = new JSONObject();
          tokenItem.put("text", token.text);
          // Negative times, such as the -1 of fallback tokens, are left out of the token object.
          if (token.startTime >= 0.0) {
            tokenItem.put("startTime", token.startTime);
          }
          if (token.endTime >= 0.0) {
            tokenItem.put("endTime", token.endTime);
          }
          tokenItem.put("vocabularyId", token.vocabularyId);
          tokenItem.put("type", token.type);
          tokens.put(tokenItem);
        }
        item.put("tokens", tokens);
        array.put(item);
      }
      // The data is written to a .tmp file first, and the .json name appears only after a rename.
      // If the rename fails, the temp file is deleted and this result stays uncached.
      File temporary = new File(directory, file.getName() + ".tmp");
      try (OutputStreamWriter writer =
          new OutputStreamWriter(
              new FileOutputStream(temporary), StandardCharsets.UTF_8)) {
        writer.write(array.toString());
      }
      if (!temporary.renameTo(file)) {
        temporary.delete();
      }
      pruneDiskCache(directory);
    } catch (Exception ignored) {
    }
  }

  private static void pruneDiskCache(File directory) {
    // Temp files end in ".json.tmp", so this filter does not count them.
    File[] files =
        directory.listFiles((dir, name) -> name.endsWith(".json"));
    if (files == null || files.length <= MAXIMUM_DISK_CACHE_ENTRIES) {
      return;
    }
    // Deletes the oldest files by modification time down to 32. For example, 35 files lose their 3
    // oldest.
    Arrays.sort(files, (left, right) -> Long.compare(left.lastModified(), right.lastModified()));
    for (int index = 0; index < files.length - MAXIMUM_DISK_CACHE_ENTRIES; index++) {
      files[index].delete();
    }
  }

  /**
   * Lowercases the text, turns curly quotes and backticks into an apostrophe, and strips leading
   * and trailing characters other than letters, digits and apostrophes. For example, "“But,"
   * becomes "but".
   */
  private static String normalized(String text) {
    return text.toLowerCase(Locale.ROOT)
        .replaceAll("[’‘`]", "'")
        .replaceAll("^[^a-z0-9']+|[^a-z0-9']+$", "");
  }

  /**
   * Shares code points out in proportion to each chunk's weight: its duration, or its word count
   * when the duration is not positive, with a floor of 1. The last chunk takes the remainder. With
   * empty text or one chunk, the first part gets everything and the others get "".
   */
  private static List<String> splitChineseText(
      String text, List<Chunk> chunks) {
    String source = text == null ? "" : text.trim();
    List<String> output = new ArrayList<>();
    if (source.isEmpty() || chunks.size() <= 1) {
      for (int index = 0; index < chunks.size(); index++) {
        output.add(index == 0 ? source : "");
      }
      return output;
    }
    List<String> characters = new ArrayList<>();
    source.codePoints()
        .forEach(codePoint -> characters.add(new String(Character.toChars(codePoint))));
    List<Double> weights = new ArrayList<>();
    double totalWeight = 0.0;
    for (Chunk chunk : chunks) {
      double duration = chunk.endTime - chunk.startTime;
      double weight = duration > 0.0 ? duration : chunk.wordCount;
      weight = Math.max(1.0, weight);
      weights.add(weight);
      totalWeight += weight;
    }
    double cumulative = 0.0;
    int previous = 0;
    for (int index = 0; index < chunks.size(); index++) {
      if (index == chunks.size() - 1) {
        output.add(join(characters, previous, characters.size()).trim());
        break;
      }
      cumulative += weights.get(index);
      // Example: weights 4 and 6 over 30 characters give round(4/10 × 30) = 12 before the move
      // toward punctuation.
      int boundary =
          (int)
              Math.round(
                  cumulative / totalWeight * characters.size());
      // minimum gives this part at least one character, and maximum leaves at least one for each
      // later chunk. For example, 30 characters and 3 chunks at index 0 give a maximum of 28.
      int minimum = Math.min(characters.size(), previous + 1);
      int maximum = Math.max(
          minimum,
          characters.size() - (chunks.size() - index - 1));
      boundary = adjustedChineseBreak(characters, boundary, minimum, maximum);
      output.add(join(characters, previous, boundary).trim());
      previous = boundary;
    }
    return output;
  }

  /**
   * Searches a window of 12% of the text length, bounded to 8–24, for the nearest position just
   * after a break character. Ties go to the lower position because the comparison is strict. With
   * no break character found, it returns the clamped target. Example: 100 characters with target
   * 40 give the window 28–52. Break characters ending just before 37 and 44 are 3 and 4 away, so
   * 37 wins.
   */
  private static int adjustedChineseBreak(
      List<String> characters,
      int boundary,
      int minimum,
      int maximum) {
    int clamped = Math.max(minimum, Math.min(maximum, boundary));
    int radius = Math.min(24, Math.max(8, (int) Math.round(characters.size() * 0.12)));
    int lower = Math.max(minimum, clamped - radius);
    int upper = Math.min(maximum, clamped + radius);
    int best = clamped;
    int bestDistance = Integer.MAX_VALUE;
    for (int value = lower; value <= upper; value++) {
      if (value <= 0 || !CHINESE_BREAKS.contains(characters.get(value - 1))) {
        continue;
      }
      int distance = Math.abs(value - clamped);
      if (distance < bestDistance) {
        best = value;
        bestDistance = distance;
      }
    }
    return best;
  }

  private static String join(List<String> values, int start, int end) {
    StringBuilder builder = new StringBuilder();
    for (int index = start; index < end; index++) {
      builder.append(values.get(index));
    }
    return builder.toString();
  }

  private static final class Chunk {
    final List<Token> tokens;
    final String textEn;
    final double startTime;
    final double endTime;
    /**
     * splitChineseText uses this as the weight when the chunk has no positive duration.
     */
    final int wordCount;

    Chunk(
        List<Token> tokens,
        String textEn,
        double startTime,
        double endTime,
        int wordCount) {
      this.tokens = tokens;
      this.textEn = textEn;
      this.startTime = startTime;
      this.endTime = endTime;
      this.wordCount = wordCount;
    }
  }

  private static final class Candidate {
    final int end;
    final int words;
    final double score;

    Candidate(int end, int words, double score) {
      this.end = end;
      this.words = words;
      this.score = score;
    }
  }
}
