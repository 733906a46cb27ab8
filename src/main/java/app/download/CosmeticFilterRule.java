/*
 * Turns one cosmetic filter line (optional comma-separated domains, then "##" or the exception
 * form "#@#", then a hiding selector, a ":style(...)" rule or a "+js(...)" scriptlet) into a rule
 * holding a flag set, text, domain list and style text, and tags plain class, id and href
 * selectors. writeTo stores the rule in a CodedStream in one fixed order, read rebuilds it in that
 * same order, and getSerializedSize counts the same parts. getTable derives index keys from domain
 * tokens or, when there are none, from the selector, and caches them the way getHash caches the
 * hash. matches checks a host against the domain list, and getTextWithParams expands a scriptlet
 * body into its resource template.
 */
package app.download;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/** Cosmetic filter rule: element hiding, style and scriptlet injection. */
public class CosmeticFilterRule implements Filter {

  public String params;
  /**
   * Bit set of RuleFlags masks: parse sets unhide, scriptInject, isUnicode and the selector-kind
   * bits, and read restores the value exactly as it was written.
   */
  public final int flags;
  /**
   * The selector for hiding rules, or the body inside "+js(...)" for scriptlets, without the
   * domains or the separator.
   */
  public final String text;
  /**
   * CSS declarations taken from ":style(...)", or null for a plain hiding rule; when present it
   * sets bit 2 of the stored flags.
   */
  public final String styleText;
  /**
   * Domains written before the '#'; null when the line starts with the separator.
   */
  public final DomainList domains;
  /**
   * Boxed so that null can mark a hash not yet computed; getHash fills it.
   */
  public Integer cachedHash;
  /**
   * Lookup keys built once by getTable; an empty result is cached too, as EMPTY_INT_ARRAYS.
   */
  public int[][] cachedIndexes;

  public CosmeticFilterRule(final int flags, final String text,
                             final DomainList domains, final String styleText) {
    this.flags = flags;
    this.text = text;
    this.domains = domains;
    this.styleText = styleText;
  }

  /**
   * True when an href attribute test starts at start with prefix (^=), substring (*=) or exact (=)
   * matching, opened by a double quote.
   */
  public static boolean startsWithHref(final String sel, final int start) {
    return sel.startsWith("href^=\"", start) || sel.startsWith("href*=\"", start) || sel.startsWith("href=\"", start);
  }

  /**
   * Treats index 0 as the leading '.' or '#' and scans a name of letters, digits, '-' and '_'; the
   * first other character decides: '[', '.' or ':' gives true, a space gives true only before '>',
   * '+', '~', '.' or '#', and anything else, or a delimiter in last position, gives false, while a
   * name with no delimiter gives true. For example ".ad-box" and ".ad .x" are plain, but ".ad div"
   * is not.
   */
  public static boolean isPlainSelector(final String selector) {
    for (int i = 1; i < selector.length(); i++) {
      final char ch = selector.charAt(i);
      if (ch == '-' || ch == '_' || (ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')) {
        continue;
      } else if (i < selector.length() - 1) {
        final char nextChar = selector.charAt(i + 1);
        if (ch == '[' || ch == '.' || ch == ':') {
          return true;
        } else if (ch == ' ' && (nextChar == '>' || nextChar == '+' || nextChar == '~' || nextChar == '.' || nextChar == '#')) {
          return true;
        } else {
          return false;
        }
      } else {
        return false;
      }
    }
    return true;
  }

  /**
   * Reads the parts in the order writeTo emits them: flags, the stored-flags int, the text, then
   * domains if bit 1 is set and style text if bit 2 is set; the text encoding follows the
   * isUnicode flag.
   */
  public static CosmeticFilterRule read(final CodedStream is) {
    final int flags = is.readInt();
    final boolean isUnicode = BitUtil.hasFlag(flags, RuleFlags.isUnicode.getMask());
    final int storedFlags = is.readInt();
    final String text = isUnicode ? is.readEncodedString() : is.readRawString();
    final DomainList domainList = (storedFlags & 1) == 1 ? DomainList.read(is) : null;
    final String styleText = (storedFlags & 2) == 2 ? is.readEncodedString() : null;
    return new CosmeticFilterRule(flags, text, domainList, styleText);
  }

  /**
   * Returns null for lines it does not turn into rules: the "^script:has-text(...)" form,
   * scriptlets with no domains that are not exceptions, empty bodies, and a ":style" that is not
   * followed by '(' or does not end in ')'.
   */
  public static CosmeticFilterRule parse(final String rule) {
    String mask = null, styleText = null;
    DomainList domains = null;


    int flags = 0;
    // The first '#' is taken as the separator, so suffixStart points just past "##".
    int sharpIndex = rule.indexOf('#');
    int suffixStart = sharpIndex + 2;


    // In "#@#" the extra '@' marks an exception and moves the body start one character further.
    if (rule.length() > sharpIndex + 1 && rule.charAt(sharpIndex + 1) == '@') {
      flags = BitUtil.addFlag(flags, RuleFlags.unhide.getMask());
      suffixStart++;
    }

    // Text before the '#' is a comma-separated domain list; with sharpIndex 0 there is no list at
    // all.
    if (sharpIndex > 0) {
      domains = DomainList.parse(rule.substring(0, sharpIndex).split(","));
    }


    if (rule.charAt(suffixStart) == '^' && BitUtil.startsWithAt(rule, "script:has-text(", suffixStart + 1) && rule.charAt(rule.length() - 1) == ')') {
      return null;
    } else if ((rule.length() - suffixStart) > 4 && rule.charAt(suffixStart) == '+' && BitUtil.startsWithAt(rule, "+js(", suffixStart)) {
      // A scriptlet is kept only when it has included or excluded domains or is an exception.
      if ((domains != null && (domains.getIncludes() != null || domains.getExcludes() != null)) || BitUtil.hasFlag(flags, RuleFlags.unhide.getMask())) {
      flags = BitUtil.addFlag(flags, RuleFlags.scriptInject.getMask());
      // Drops "+js(" and the last character, taken as the closing ')': "+js(name, a)" gives "name,
      // a".
      mask = rule.substring(suffixStart + 4, rule.length() - 1);
      // An empty scriptlet body is accepted only for exceptions.
      if(BitUtil.hasFlag(flags, RuleFlags.unhide.getMask()) || mask.length()>0){
      }else return null;
      }else return null;
    } else {
      // Each ':' after the body start is examined in turn: ":style(" splits off the style text,
      // any other name goes through checkPseudo, and the loop ends when no further ':' is found.
      int start = rule.indexOf(':', suffixStart);
      String pseudoClass = null;
      while (start != -1) {
        if (BitUtil.startsWithAt(rule, "style", ++start)) {
          if (rule.charAt(start + 5) == '(' && rule.charAt(rule.length() - 1) == ')') {
            // For "##.ad:style(color: red)", start is 6 at this point, so mask becomes ".ad" and
            // styleText becomes "color: red", the text between '(' and the last character.
            mask = rule.substring(suffixStart, start - 1);
            styleText = rule.substring(start + 6, rule.length() - 1);
            start = rule.indexOf(':', start);
          } else return null;
        } else {
          pseudoClass = checkPseudo(rule, start);
          if (pseudoClass != null) {
            start = rule.indexOf(':', start);
          } else return null;
        }
      }
      // Without a ":style" part, the whole body after the separator is the selector.
      if (mask == null && suffixStart < rule.length()) {
        mask = rule.substring(suffixStart);
      }
      if (TextUtils.isEmpty(mask)) {
        return null;
      }
    }

    //Used for cosmetic and scriptlet
    if (mask != null) {
      if (BitUtil.hasUnicode(mask)) {
        flags = BitUtil.addFlag(flags, RuleFlags.isUnicode.getMask());
      }
      if (!BitUtil.hasFlag(flags, RuleFlags.htmlFiltering.getMask())) {
        final char ch0 = mask.charAt(0);
        final char ch1 = mask.length() > 1 ? mask.charAt(1) : (char) 0;
        final char ch2 = mask.length() > 2 ? mask.charAt(2) : (char) 0;
        // Scriptlet bodies are not classified; a hiding selector gets at most one kind bit, tested
        // in the order class, id, href.
        if (!BitUtil.hasFlag(flags, RuleFlags.scriptInject.getMask())) {
          if (ch0 == '.' && isPlainSelector(mask)) {
            flags = BitUtil.addFlag(flags, RuleFlags.isClassSelector.getMask());
          } else if (ch0 == '#' && isPlainSelector(mask)) {
            flags = BitUtil.addFlag(flags, RuleFlags.isIdSelector.getMask());
          } else if (ch0 == 'a' && ch1 == '[' && ch2 == 'h' && startsWithHref(mask, 2)) {
            flags = BitUtil.addFlag(flags, RuleFlags.isHrefSelector.getMask());
          } else if (ch0 == '[' && ch1 == 'h' && startsWithHref(mask, 1)) {
            flags = BitUtil.addFlag(flags, RuleFlags.isHrefSelector.getMask());
          }
        }
      }

    }


    return new CosmeticFilterRule(flags, mask, domains, styleText);
  }

  public static String checkPseudo(final String line, final int start) {
    if (!BitUtil.startsWithAt(line, "-abp-", start)
            && !BitUtil.startsWithAt(line, "contains", start)
            && !BitUtil.startsWithAt(line, "has-text", start)
            && !BitUtil.startsWithAt(line, "has", start)
            && !BitUtil.startsWithAt(line, "if-not", start)
            && !BitUtil.startsWithAt(line, "if", start)
            && !BitUtil.startsWithAt(line, "matches-css-after", start)
            && !BitUtil.startsWithAt(line, "matches-css-before", start)
            && !BitUtil.startsWithAt(line, "matches-css", start)
            && !BitUtil.startsWithAt(line, "matches-attr", start)
            && !BitUtil.startsWithAt(line, "matches-property", start)
            && !BitUtil.startsWithAt(line, "min-text-length", start)
            && !BitUtil.startsWithAt(line, "nth-ancestor", start)
            && !BitUtil.startsWithAt(line, "nth-of-type", start)
            && !BitUtil.startsWithAt(line, "remove", start)
            && !BitUtil.startsWithAt(line, "upward", start)
            && !BitUtil.startsWithAt(line, "watch-attrs", start)
            && !BitUtil.startsWithAt(line, "watch-attr", start)
            && !BitUtil.startsWithAt(line, "xpath", start)
    ) {
      return line;
    } else return null;
  }

  @Override
  public int getSerializedSize() {
    // Must cover the same optional parts that write emits: the flags int, the stored-flags int,
    // the text, the domains and the style text.
    int result = (isUnicode() ? BitUtil.sizeOfUnicodeString(text) : BitUtil.sizeOfAsciiString(text)) + 8;
    // Domains are counted only when non-null, because writeTo writes them only then.
    if (domains != null) {
      result += domains.computeSize();
    }
    if (styleText != null) {
      // Style text is sized as unicode in every case, because writeTo always writes it encoded,
      // whatever the isUnicode flag says.
      result += BitUtil.sizeOfUnicodeString(styleText);

    }

    return result;
  }

  public boolean isScriptInject() {
    return BitUtil.hasFlag(flags, RuleFlags.scriptInject.getMask());
  }

  /**
   * Global means no domain restriction: either there is no domain list, or the list has neither
   * includes nor excludes.
   */
  public boolean isGlobal() {
    return (domains == null) || (domains.getIncludes() == null && domains.getExcludes() == null);
  }

  public boolean isHrefSelector() {
    return BitUtil.hasFlag(flags, RuleFlags.isHrefSelector.getMask());
  }

  public boolean hasDomains() {
    return domains != null;
  }

  public boolean isClassSelector() {
    return BitUtil.hasFlag(flags, RuleFlags.isClassSelector.getMask());
  }

  public boolean isIdSelector() {
    return BitUtil.hasFlag(flags, RuleFlags.isIdSelector.getMask());
  }

  public boolean isHtmlFiltering() {
    return BitUtil.hasFlag(flags, RuleFlags.htmlFiltering.getMask());
  }

  public boolean isException() {
    return false;
  }

  public int getHash() {
    // Computed on the first call; later calls return the cached value.
    if (cachedHash == null) {
      cachedHash = computeHash(flags, text, domains, styleText);
    }
    return cachedHash;
  }

  public int computeHash(final int flags, final String text, final DomainList domains,
                          final String styleText) {
    // Multiplication binds tighter than ^, so each character folds in as (hash * 31) ^ ch, with
    // int overflow wrapping; for flags 0 and text "a", 0x29263 * 31 = 0x4FB9FD, then ^ 0x61 gives
    // 0x4FB99C.
    int hash = flags ^ 0x00029263;
    if (text != null) {
      for (int i = 0; i < text.length(); i++) {
        hash = hash * 31 ^ text.charAt(i);
      }
    }
    if (domains != null) {
      // The domain list folds its own contribution into the running hash, between the text and the
      // style.
      hash = domains.computeHash(hash);
    }
    if (styleText != null) {
      for (int i = 0; i < styleText.length(); i++) {
        hash = hash * 31 ^ styleText.charAt(i);
      }
    }
    return hash;
  }

  public String getCssRule() {
    return DownloadUtils.appendStyle(styleText, "display: none !important;");
  }

  public boolean hasStyleText() {
    return styleText != null;
  }

  /**
   * Expands a scriptlet body "name, arg1, arg2" into its resource template: the name selects the
   * template and the n-th argument replaces the first "{{n}}"; any thrown error, an empty name or
   * a missing template gives null.
   */
  public String getTextWithParams(){
    String result = null;
    try {
      String text = getText();
      List<String> params = new ArrayList<>();
      if(text.indexOf(',')!=-1){
        // Splits on commas not preceded by a backslash, so "\," stays inside an argument and is
        // unescaped below; a body made only of commas yields no parts, which returns null.
        String[] tempparams = text.split("(?<!\\\\),");
        if(tempparams.length==0){
          return null;
        }
        text = tempparams[0];
        if(TextUtils.isEmpty(text)) return null;
        for (int i = 1; i < tempparams.length; i++) {
          String param = tempparams[i].replace("\\,", ",").trim();
          params.add(param);
        }
      }
      String template = AdBlockAssets.getResource(text);
      if(!TextUtils.isEmpty(template)){
        for (int i = 0; i < params.size(); i++) {
          int value = i + 1;
          String toReplace = "\\{\\{" + value + "\\}\\}";
          String replacement = params.get(i);
          // quoteReplacement keeps '$' and '\' in arguments literal; with the argument "a,b", the
          // first "{{1}}" becomes "a,b".
          template = template.replaceFirst(toReplace, Matcher.quoteReplacement(replacement));
        }
        // Placeholders with no matching argument, and repeated ones after the first replacement,
        // are removed.
        result = template.replaceAll("\\{\\{[\\d]+\\}\\}", "");
      }
    }catch (Throwable e){
    }
    return result;
  }

  public String getText(){
    return text;
  }

  @Override
  public void writeTo(final CodedStream os) {
    os.writeInt(flags);
    // The stored-flags int is reserved as zero, and its last byte is patched at the end with bit 1
    // for domains and bit 2 for style; read tests those same bits, so the order of parts here must
    // stay in step with read and getSerializedSize.
    final int storedFlagsOffset = os.getPosition();
    os.writeInt(0); // Reserve bytes
    if (isUnicode()) {
      os.writeEncodedString(text);
    } else {
      os.writeRawString(text);
    }
    byte storedFlags = 0;
    if (domains != null) {
      storedFlags |= 1;
      domains.write(os);
    }
    if (styleText != null) {
      storedFlags |= 2;
      os.writeEncodedString(styleText);
    }
    os.putByteAt(storedFlagsOffset + 3, storedFlags);
  }

  /**
   * A rule is valid for the index when it has a key set (a domain or a selector token); others
   * are kept apart by the index (its unsorted list).
   */
  @Override
  public boolean isValid() {
    return getTable().length > 0;
  }

  @Override
  public int[][] getTable() {
    // Keys are the include and exclude domain tokens, one per array; only when there are none can
    // an id, class or href selector of a non-exception rule supply a single key.
    if (cachedIndexes == null) {
      List<int[]> indexes = new ArrayList<>();

      if (domains != null) {
        if (domains.getIncludes() != null) {
          for (int token : domains.getIncludes()) {
            indexes.add(new int[]{token});
          }
        }
        if (domains.getExcludes() != null) {
          for (int token : domains.getExcludes()) {
            indexes.add(new int[]{token});
          }
        }
      }

      if (indexes.size() == 0) {

        if (!isUnhide()) {
          if (isIdSelector() || isClassSelector()) {
            // The name starts after the leading '.' or '#' and ends at the first space, '.', ':'
            // or '['; for ".ad-box .x" the hashed span is "ad-box".
            int start = 1;
            int end = 1;
            for (; end < text.length(); end++) {
              final char ch = text.charAt(end);
              if (ch == ' ' || ch == '.' || ch == ':' || ch == '[') {
                break;
              }
            }
            indexes.add(new int[]{DownloadUtils.hashSubstring(text, start, end)});
          } else if (isHrefSelector()) {
            String sel = getText();
            int start = sel.indexOf("href");
            if (start == -1) return (cachedIndexes = BitUtil.EMPTY_INT_ARRAYS);
            start += 4;
            boolean isWildcardStart = false;
            boolean isStartMatch = true;
            if (sel.charAt(start) == '*') {
              isWildcardStart = true;
              start += 1;
            } else if (sel.charAt(start) == '^') {
              start += 1;
            } else {
              isStartMatch = false;
            }
            start += 2;
            int end = sel.indexOf('"', start);
            if (end == -1) {
              return (cachedIndexes = BitUtil.EMPTY_INT_ARRAYS);
            } else {
              indexes.add(BitUtil.hrefPattern(text.substring(start, end), isWildcardStart, isStartMatch));
            }
          }
        }
      }
      // An empty key list is cached as EMPTY_INT_ARRAYS, which makes isValid false.
      if (indexes.size() == 0) {
        return (cachedIndexes = BitUtil.EMPTY_INT_ARRAYS);
      }
      cachedIndexes = indexes.toArray(new int[0][0]);
    }
    return cachedIndexes;

  }

  /**
   * A rule without a domain list matches every page; with a list, a null host never matches, and
   * an empty host is checked with empty hash and token arrays.
   */
  public boolean matches(String hostname, String target) {
    if (!hasDomains()) {
      return true;
    }
    if (hostname == null && hasDomains()) {
      return false;
    }
    if (domains != null) {
      return domains.allows(TextUtils.isEmpty(hostname) ? BitUtil.EMPTY_INT_ARRAY : BitUtil.hashesOf(hostname, target),
              TextUtils.isEmpty(hostname) ? BitUtil.EMPTY_INT_ARRAY : BitUtil.tokensOf(hostname, target));
    }
    return true;
  }

  /** The rule's line as written in its list, kept for display. */
  public String rawLine;

  /**
   * Returns this so that calls can be chained.
   */
  public CosmeticFilterRule setRawLine(String line) {
    this.rawLine = line;
    return this;
  }

  public CosmeticFilterRule withParams(String params) {
    this.params = params;
    return this;
  }

  public boolean isUnhide() {
    return BitUtil.hasFlag(flags, RuleFlags.unhide.getMask());
  }

  public boolean isUnicode() {
    return BitUtil.hasFlag(flags, RuleFlags.isUnicode.getMask());
  }

}
