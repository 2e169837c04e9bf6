/*
 * Builds the HTML snippets shown as the first and second line of a search result, with matched
 * terms wrapped in highlighting tags. The first line shortens the display name, gathers the
 * matched values of the fields named as part of it, finds where they start words in the text and
 * inserts tags there. The second line shows one field: a highlighted excerpt when that field
 * matched, otherwise its shortened value with angle brackets escaped, prefixed by the bold tag
 * name when a tag provider is given. Both lines share the maxCharacters limit.
 */
package com.inet.search.resultlinefactory;

import com.inet.lib.util.StringFunctions;
import com.inet.search.ResultLineFactory;
import com.inet.search.index.SearchTagProvider;
import com.inet.search.utils.HighlightMatch;
import com.inet.search.utils.ShortenLineUtils;
import com.inet.search.utils.TextUtils;
import com.inet.search.utils.UmlautsUtils;
import com.inet.shared.search.DefaultHighlightingTags;
import com.inet.shared.search.HtmlHighlightingTags;
import com.inet.shared.search.SpanComparator;
import com.inet.shared.search.TextSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The default factory to create contents for the first and second result line.
 */
public class DefaultResultLineFactory implements ResultLineFactory {

  /**
   * Supplies the opening and closing tag strings inserted around each merged match span.
   */
  private final HtmlHighlightingTags highlightingTags;

  /**
   * Starts at 200 and can only be changed through the setter, which rejects values below 1; it
   * bounds both shortening and the highlight excerpt.
   */
  private int maxCharacters;

  public DefaultResultLineFactory() {
    highlightingTags = new DefaultHighlightingTags();
    maxCharacters = 200;
  }

  @Override
  public String createFirstResultLine(Map<String, List<String>> matchedElements, String displayName,
                                      List<String> fieldsIncludeInDisplayName) {
    // Shortening comes first so the spans found below index into the text that is actually
    // returned.
    displayName = ShortenLineUtils.shortenIfNecessary(displayName, true, maxCharacters);
    List<String> matches = collectMatchedValues(fieldsIncludeInDisplayName, matchedElements);
    List<TextSpan> matchSpans = mergeSpans(displayName, matches);
    return applyHighlightTags(displayName, matchSpans);
  }

  /**
   * Keeps the order of displayfields and, within a field, the order of its matches, dropping
   * repeated values; a null field list gives no matches and so no highlighting.
   */
  private List<String> collectMatchedValues(List<String> displayfields,
                                            Map<String, List<String>> matchedElements) {
    List<String> result = new ArrayList<>();
    if (displayfields == null)
      return result;
    List<String> matchedFields = new ArrayList<>(matchedElements.keySet());
    for (String field : displayfields) {
      if (matchedFields.contains(field)) {
        List<String> matches = matchedElements.get(field);
        for (String val : matches) {
          if (!result.contains(val)) {
            result.add(val);
          }
        }
      }
    }
    return result;
  }

  @Override
  public String createSecondResultLine(Map<String, List<String>> matchedElements, Map<String, Object> cacheEntry,
                                       String fieldKeyForSecondResultLine, @Nullable SearchTagProvider searchTagProvider) {
    // A null key means no second line at all.
    if (fieldKeyForSecondResultLine == null) {
      return null;
    } else if (matchedElements.containsKey(fieldKeyForSecondResultLine)) {
      return buildHighlightedLine(matchedElements, cacheEntry, fieldKeyForSecondResultLine, searchTagProvider);
    } else {
      return buildPlainLine(cacheEntry, fieldKeyForSecondResultLine, searchTagProvider);
    }
  }

  private String buildHighlightedLine(Map<String, List<String>> matchedElements, Map<String, Object> documentValues,
                                      String fieldName, @Nullable SearchTagProvider searchTagProvider) {
    String fieldValue = getFieldValue(documentValues, fieldName, searchTagProvider);
    List<String> matches = matchedElements.get(fieldName);
    // The helper returns the text to show and, when it picked one, the priority match whose span
    // locates the excerpt.
    HighlightMatch highlightMatches = TextUtils.findHighlightMatch(fieldValue, matches, maxCharacters);
    String line;
    TextSpan priorityMatch = highlightMatches.getPriorityMatch();
    if (priorityMatch != null) {
      line = highlightMatches.getText();
      // Uses the longest match, after placeholder replacement, as a margin on both sides of the
      // priority match so terms crossing its edges are caught; for a priority span [50,55) and
      // longest match 8, the extract is [42,63), cut at the content length.
      int bufferLength = 0;
      for (String match : matches) {
        bufferLength = Math.max(ShortenLineUtils.replaceWithPlaceMakers(match).length(), bufferLength);
      }
      String content = ShortenLineUtils.replaceWithPlaceMakers(fieldValue);
      int start = Math.max(priorityMatch.getStart() - bufferLength, 0);
      int end = Math.min(priorityMatch.getEnd() + bufferLength, content.length());
      String extractedMatch = content.substring(start, end).replace("\u2017", "");

      // Moves the priority span into extract coordinates: start 50-42 = 8, and the end is the
      // extract's replaced length minus the 8 characters after the priority end, so an unchanged
      // length of 21 gives [8,13).
      TextSpan priorityMatchTmp = new TextSpan(priorityMatch.getStart() - start, ShortenLineUtils.replaceWithPlaceMakers(extractedMatch).length()
          - (end - priorityMatch.getEnd()));
      priorityMatch = priorityMatchTmp;
      List<TextSpan> matchSpans = mergeSpans(extractedMatch, matches);
      List<TextSpan> translatedSpansSecondLine = translateSpans(matchSpans, priorityMatch);
      line = applyHighlightTags(line, translatedSpansSecondLine);
    } else {
      List<TextSpan> matchSpans = mergeSpans(fieldValue, matches);
      line = applyHighlightTags(fieldValue, matchSpans);
    }
    return combineFieldNameWithValue(fieldName, line, searchTagProvider);
  }

  @Nonnull
  private static String getFieldValue(Map<String, Object> documentValues, String fieldName,
                                      @Nullable SearchTagProvider searchTagProvider) {
    // With a provider the tag's display value is used even when the stored value is null; without
    // one, null becomes an empty string.
    Object fieldObj =  documentValues.get(fieldName);
    if (searchTagProvider != null) {
      return searchTagProvider.getTag(fieldName).getDisplayValue(fieldObj);
    }
    if (fieldObj == null) {
      return "";
    }
    return fieldObj.toString();
  }

  /**
   * Keeps only spans that overlap the boundary, either starting at or before its start and
   * reaching past it or starting strictly inside it, clips them to the boundary, and shifts them
   * so the boundary start maps to 1, or to 0 when the boundary starts at 0 or below. For boundary
   * [8,13), span [6,10) becomes [8,10) and then [1,3).
   */
  private List<TextSpan> translateSpans(List<TextSpan> spans, TextSpan boundarySpan) {
    List<TextSpan> matchSpans = new ArrayList<>();

    int firstMatchStart = boundarySpan.getStart();
    int firstMatchEnd = boundarySpan.getEnd();
    for (TextSpan span : spans) {
      int offSetStart;
      int offSetEnd;
      int spanLeftBoundary = span.getStart();
      int spanRightBoundary = span.getEnd();
      boolean run = false;
      if (spanLeftBoundary <= firstMatchStart && spanRightBoundary > firstMatchStart) {
        run = true;
        offSetStart = firstMatchStart;
      } else if (spanLeftBoundary > firstMatchStart && spanLeftBoundary < firstMatchEnd) {
        run = true;
        offSetStart = spanLeftBoundary;
      } else {
        continue;
      }

      if (spanRightBoundary <= firstMatchEnd) {
        offSetEnd = spanRightBoundary;
      } else if (spanRightBoundary > firstMatchEnd) {
        offSetEnd = firstMatchEnd;
      } else {
        continue;
      }

      if (run) {
        int fixedOffSetStart = offSetStart - firstMatchStart + 1;
        int fixedOffSetEnd = offSetEnd - firstMatchStart + 1;
        if (firstMatchStart <= 0) {
          fixedOffSetStart = offSetStart - firstMatchStart;
          fixedOffSetEnd = offSetEnd - firstMatchStart;
        }
        TextSpan matchSpan = new TextSpan(fixedOffSetStart, fixedOffSetEnd);
        matchSpans.add(matchSpan);
      }
    }
    return matchSpans;
  }

  private String buildPlainLine(Map<String, Object> documentValues, String fieldName,
                                @Nullable SearchTagProvider searchTagProvider) {
    String fieldValue = getFieldValue(documentValues, fieldName, searchTagProvider);
    // No highlighting happens here, so the brackets are escaped directly.
    String trimmedValue = ShortenLineUtils.shortenIfNecessary(fieldValue, false, maxCharacters);
    String escapedValue = trimmedValue.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
    return combineFieldNameWithValue(fieldName, escapedValue, searchTagProvider);
  }

  /**
   * Combines a field name with its value.
   *
   * @param fieldName the field name
   * @param value the field value
   * @param searchTagProvider the field tag provider
   * @return the two strings combined or just the value if no field name exists
   */
  protected String combineFieldNameWithValue(String fieldName, String value,
                                             @Nullable SearchTagProvider searchTagProvider) {
    // Only the tag's display name is HTML-encoded; the value is appended as given, since callers
    // have already escaped it or inserted tags.
    StringBuilder line = new StringBuilder();
    if (searchTagProvider != null) {
      String tagDisplayName = searchTagProvider.getTag(fieldName).getDisplayName();
      line.append("<b>").append(StringFunctions.encodeHTML(tagDisplayName, false)).append("</b>: ");
    }
    line.append(value);
    return line.toString();
  }

  private String applyHighlightTags(String line, List<TextSpan> matchSpans) {
    // Angle brackets in the text are swapped for U+2329/U+232A, so the inserted tags are the only
    // real markup. They are turned into &lt; and &gt; at the end.
    line = line.replace('<', '\u2329').replace('>', '\u232a');
    // Span offsets are computed on text after this same replacement, so it must happen before the
    // tags are inserted.
    line = ShortenLineUtils.replaceWithPlaceMakers(line);
    StringBuilder highlightedLine = new StringBuilder(line);

    for (TextSpan match : matchSpans) {
      // The closing tag goes in first; inserting at the end offset leaves the start offset of the
      // same span unchanged.
      highlightedLine.replace(match.getEnd(), match.getEnd(), highlightingTags.getClosingTag());
      highlightedLine.replace(match.getStart(), match.getStart(), highlightingTags.getOpeningTag());
    }
    line = highlightedLine.toString();
    // U+2017 is removed only after insertion because the span offsets count it.
    return line.replaceAll("\u2026", "&hellip;").replaceAll("\u2329", "&lt;").replaceAll("\u232a", "&gt;")
        .replaceAll("\u2017", "");
  }

  private List<TextSpan> mergeSpans(String highlightString, List<String> matchingStrings) {
    String highlightStringLowerCase = highlightString.toLowerCase();
    // The stripped copy is used only for the word-boundary checks; the umlaut-replaced,
    // ASCII-flattened copy is what the terms are searched in.
    String strippedHighlightString = ShortenLineUtils.replaceWithPlaceMakers(highlightStringLowerCase);
    highlightStringLowerCase = UmlautsUtils.flattenToAscii(UmlautsUtils.replaceUmlauts(highlightStringLowerCase));
    List<TextSpan> matchSpans = findMatchSpans(highlightStringLowerCase, strippedHighlightString, matchingStrings);
    Collections.sort(matchSpans, new SpanComparator());
    List<TextSpan> mergedMatchSpans = new ArrayList<>();
    TextSpan prevMatch = null;
    // A span that ends at or after the pending span's start is folded into it, taking the smaller
    // start and keeping the pending end: pending [10,15) with next [8,12) becomes [8,15); a next
    // [2,5) ends before 8, so [8,15) is emitted and [2,5) becomes pending.
    for (TextSpan nextMatch : matchSpans) {
      if (prevMatch == null) {
        prevMatch = nextMatch;
        continue;
      }

      final int start = prevMatch.getStart();
      final int end = prevMatch.getEnd();
      if (nextMatch.getEnd() >= start) {
        int offSetStart = Math.min(start, nextMatch.getStart());
        int offSetEnd = end;
        prevMatch = new TextSpan(offSetStart, offSetEnd);
      } else {
        mergedMatchSpans.add(prevMatch);
        prevMatch = nextMatch;
      }
    }
    if (prevMatch != null)
      mergedMatchSpans.add(prevMatch);
    return mergedMatchSpans;
  }

  private List<TextSpan> findMatchSpans(String lowerCaseString, String strippedString, List<String> matchStrings) {
    List<TextSpan> matchSpans = new ArrayList<>();
    for (String matchString : matchStrings) {
      // Each term gets the same lowercasing and umlaut handling as the text, so case and umlaut
      // spellings match.
      matchString = matchString.toLowerCase();
      matchString = UmlautsUtils.flattenToAscii(UmlautsUtils.replaceUmlauts(matchString));
      int length = matchString.length();
      int startFrom = 0;
      int found;
      while ((found = lowerCaseString.indexOf(matchString, startFrom)) != -1) {
        // A hit is dropped when the stripped text has U+2017 there or a letter or digit just
        // before it, so only hits at a word start count; in "concat cat" the term "cat" is
        // rejected at 3 (after 'n') and kept as [7,10).
        if (strippedString.charAt(found) == '\u2017'
            || (found > 0 && Character.isLetterOrDigit(strippedString.charAt(found - 1)))) {
          // After a rejected hit the search resumes one character later; after an accepted one it
          // resumes at the hit's end, so hits of one term never overlap.
          startFrom = found + 1;
        } else {
          int foundOffSet = found;
          TextSpan match = new TextSpan(foundOffSet, (startFrom = found + length));
          matchSpans.add(match);
        }
      }
    }
    return matchSpans;
  }

  /**
   * Sets the maximum number of characters of a result line.
   *
   * @param maxNumberOfCharactersInResultLine the maximum, must be greater than 0
   * @throws IllegalArgumentException if the value is not greater than 0
   */
  public void setMaxNumberOfCharactersInResultLine(int maxNumberOfCharactersInResultLine)
      throws IllegalArgumentException {
    if (maxNumberOfCharactersInResultLine <= 0)
      throw new IllegalArgumentException("Max number of characters in result line has to be greater than 0.");
    // Affects only lines built after this call.
    this.maxCharacters = maxNumberOfCharactersInResultLine;
  }

  /**
   * Returns the maximum number of characters of a result line.
   *
   * @return the maximum number of characters
   */
  public int getMaxNumberOfCharactersInResultLine() {
    return this.maxCharacters;
  }

}
