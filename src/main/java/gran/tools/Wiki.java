/*
 * Converts wiki-style comment text into HTML by running a fixed series of rewriting passes over
 * one shared string. toHTML creates an inner HTML object, which seeds the outer wiki2html field
 * from the source text. Each pass then reads wiki2html, rewrites it and stores the result back, so
 * every pass sees the output of the passes before it. The order is horizontal rules, quoted-line
 * colouring, URI links, e-mail links, bullet lists and then task-number links. The link passes
 * call inParseZone so that text already inside an anchor or image tag is not linked again.
 */
package gran.tools;

import gran.cache.TaskCacheItem;
import gran.cache.TaskCacheManager;
import gran.exception.GranException;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Wiki
 *
 * Description: фильтр текста комментариев на WIKI.
 *
 **/
public class Wiki {

  /**
   * Source text, never null because the constructor turns null into an empty string.
   */
  private String wiki;
  private static transient Logger log = new Logger("Wiki");
  /**
   * Working text shared by all passes and, once toHTML has run, the cached result; null means no
   * conversion has been done yet.
   */
  private String wiki2html = null;
  /**
   * Base address put in front of the task links built by parseTaskNumber, empty when none was
   * given.
   */
  private String url;

  public Wiki(String paramWiki, String paramURL) {
    wiki = ((paramWiki) == null)?"":paramWiki;
    url = ((paramURL) == null)?"":paramURL;
  }

  /**
   * Later calls return the first result without parsing again, so the output is fixed by the text
   * given to the constructor.
   */
  public String toHTML() throws GranException {
    log.call("toHTML");

    if (wiki2html != null)
      return wiki2html;

    // Creating the object resets wiki2html to the source text, so it must come before any parse
    // call.
    HTML html = new HTML();
    html.parseHorizonalRules();
    html.parseDocumentPostings();
    html.parseURILinks();
    html.parseMailtoLinks();
    html.parseBulletLists();
    // Runs after the bullet-list pass, so lines starting with "# " have already become ordered
    // lists before '#' is read as a task marker.
    html.parseTaskNumber(url);
    return wiki2html;
  }

  private class HTML {

    private String line;
    private StringTokenizer st;
    private StringBuffer bList;

    private HTML() {
      wiki2html = wiki;
    }

    private void parseBulletLists() {
      log.call("parseBulletLists");

      // The delimiters are returned as tokens too, so line breaks reach the list code as their own
      // "\r" and "\n" tokens and are copied through.
      st = new StringTokenizer(wiki2html, "\n\r", true);
      bList = new StringBuffer();

      // For empty text there is no token, and wiki2html keeps its value.
      if (st.hasMoreTokens()) {
        line = st.nextToken();

        addBulletItem("");

        wiki2html = bList.toString();
      }

    }

    /**
     * Reads lines from the shared tokenizer, with the current token in line. A line opens a list
     * when it starts with the prefix and then "* " (ul) or "# " (ol), and each following line with
     * the same start becomes an item. At the top level the prefix is empty and non-list lines are
     * copied as they are until the text runs out. At a nested level the method handles one run and
     * returns. Example: "* a\n * b\n* c" becomes
     * <ul><li>a\n<ul><li>b\n</li></ul></li><li>c</li></ul>.
     */
    private void addBulletItem(String prefix) {
      String tag, sign;
      do {
        tag = null;
        sign = null;

        if (line != null && line.startsWith(prefix + "* ")) {
          tag = "ul";
          sign = "* ";
        }
        if (line != null && line.startsWith(prefix + "# ")) {
          tag = "ol";
          sign = "# ";
        }

        if (tag != null) {
          bList.append("<" + tag + ">");

          while (line != null && line.startsWith(prefix + sign)) {
            addBulletLine(prefix);
          }

          bList.append("</" + tag + ">");
        } else if (prefix.length() == 0 && line != null) {
          bList.append(line);

          if (st.hasMoreTokens())
            line = st.nextToken();
          else
            line = null;

        }

      } while (prefix.length() == 0 && line != null);

    }

    /**
     * The item text is the line after the prefix and the two-character sign. One trailing "\r",
     * "\n" or "\r\n" is then consumed into the item. Running out of tokens sets line to null,
     * which ends every list loop. The recursive call with one more leading space picks up nested
     * items before the item is closed.
     */
    private void addBulletLine(String prefix) {
      bList.append("<li>");

      bList.append(line.substring(prefix.length() + 2));

      try {

        line = st.nextToken();

        if (line != null && line.equals("\r")) {
          bList.append(line);

          line = st.nextToken();

          if (line != null && line.equals("\n")) {
            bList.append(line);

            line = st.nextToken();
          }
        } else if (line != null && line.equals("\n")) {
          bList.append(line);

          line = st.nextToken();
        }
      } catch (NoSuchElementException e) {
        line = null;
      }

      addBulletItem(prefix + " ");

      bList.append("</li>");
    }

    /**
     * Replaces each pair of beginSign and endSign with the two tags. The end position found in the
     * old text is shifted by the length difference of the opening replacement. Example: "*bold*"
     * with "*", "*", "<b>", "</b>" gives begin 0, end 5 shifted to 7, which is the closing star in
     * "<b>bold*".
     */
    private void signs2tags(StringBuffer sb, String beginSign, String endSign, String beginTag, String endTag) {
      int offset = 0, begin = 0, end = 0;
      while (begin != -1 && end != -1) {
        begin = sb.toString().indexOf(beginSign, offset);

        if (begin != -1) {
          end = sb.toString().indexOf(endSign, begin + beginSign.length());

          if (end != -1) {
            end += beginTag.length() - beginSign.length();
            sb.replace(begin, begin + beginSign.length(), beginTag);
            sb.replace(end, end + endSign.length(), endTag);
            offset = end - endSign.length() + endTag.length();
          }
        }
      }
    }

    private void parseHorizonalRules() {
      log.call("parseHorizonalRules");

      StringTokenizer st = new StringTokenizer(wiki2html, "\n\r", true);
      StringBuffer sb = new StringBuffer();

      while (st.hasMoreTokens()) {
        String line = st.nextToken();

        // Only a line that is exactly three dashes matches; dashes with other text on the line
        // stay as they are.
        if (line.equals("---"))
          line = "<hr>";

        sb.append(line);
      }

      wiki2html = sb.toString();
    }

    private void parseDocumentPostings() {
      log.call("parseDocumentPostings");

      StringTokenizer st = new StringTokenizer(wiki2html, "\n\r", true);
      StringBuffer rez = new StringBuffer();

      while (st.hasMoreTokens()) {
        String line = st.nextToken();

        int offset = 0, tmpIndex;
        boolean toggle = true;

        // Counts "&gt;" markers at the start of the line, where each further marker must begin
        // within four characters of the end of the one before. The text is therefore expected to
        // carry '>' as that entity.
        while (((tmpIndex = line.indexOf("&gt;", offset)) != -1) && (tmpIndex < offset + 4)) {
          toggle = !toggle;
          offset = tmpIndex + 4;
        }

        // An odd count (one marker, toggle false) colours the line brown, and an even count (for
        // example "&gt;&gt; text") colours it green. Lines with no marker are left alone.
        if (offset != 0)
          if (!toggle)
            line = "<span " +
                "style=\"" +
                "margin: 0px; " +
                "padding: 0px; " +
                "border: none; " +
                "color: rgb(136, 68, 0);" +
                "\">" +
                line +
                "</span>";
          else
            line = "<span " +
                "style=\"" +
                "margin: 0px; " +
                "padding: 0px; " +
                "border: none; " +
                "color: rgb(0, 102, 0);" +
                "\">" +
                line +
                "</span>";

        rez.append(line);
      }

      wiki2html = rez.toString();
    }

    private void parseURILinks() {
      log.call("parseURILinks");

      StringBuffer sb = new StringBuffer(wiki2html);

      // добавляем пробел в начале - для того, чтобы не пропустить начальные ссылки
      sb.insert(0, ' ');

      String[] begins = {"http://", "ftp://", "https://", "ftps://", "file://", "mailto:", "news:", " www.", "\nwww.", "\twww."};
      char[] ends = {' ', '\n', '\r', '\t', ',', '!', ';', '"', '(', ')', '<', '>', '[', ']', '{', '}'};

      for (int i = 0; i < begins.length; i++) {

        int offset = 0, begin = 0;

        while (begin != -1) {
          // The match is found in a lower-cased copy, so the prefixes match in any letter case,
          // while the indexes are still used on the original text.
          begin = sb.toString().toLowerCase().indexOf(begins[i], offset);

          if (begin != -1) {

            // The link runs to the nearest delimiter after the prefix, or to the end of the text
            // when none follows.
            int end = sb.length();

            for (int j = 0; j < ends.length; j++) {
              int found = sb.toString().indexOf(ends[j], begin + begins[i].length());

              if (found != -1)
                end = Math.min(end, found);
            }

            // A prefix with nothing after it, or a match inside an existing anchor or image tag,
            // is passed over.
            if (begin + begins[i].length() != end && inParseZone(sb, begin)) {
              String link = sb.substring(begin, end);
              String hiperLink = "<a href=\"" + link + "\">" + link + "</a>";
              if (i >= 7)
                hiperLink = begins[i].charAt(0) + "<a href=\"http://" + link.substring(1) + "\">" + link.substring(1) + "</a>";
              sb.replace(begin, end, hiperLink);
              offset = begin + hiperLink.length();
            } else
              offset += begins[i].length();
          }
        }
      }

      // удаляем добавленный пробел
      sb.delete(0, 1);

      wiki2html = sb.toString();
    }

    private void parseMailtoLinks() {
      log.call("parseMailtoLinks");

      char[] ends = {' ', '\n', '\r', '\t', ',', '!', ';', '"', '(', ')', '<', '>', '[', ']', '{', '}', '&', '/'};

      StringBuffer sb = new StringBuffer(wiki2html);
      int offset = 0, index;

      // Every '@' outside an existing anchor is a candidate. The address ends at the nearest
      // delimiter after it and starts after the nearest delimiter before it, or at the start of
      // the text.
      while ((index = sb.toString().indexOf('@', offset)) != -1) {

        if (inParseZone(sb, index)) {

          // поиск конечного символа email
          int end = sb.length();

          for (int i = 0; i < ends.length; i++) {
            int t = sb.toString().indexOf(ends[i], index);
            if (t != -1)
              end = Math.min(end, t);
          }

          int dot = sb.toString().lastIndexOf('.', end);
          if (dot < end - 5 || dot >= end - 2 || dot == index + 1) {
            offset = index + 1;
            continue;
          }

          // поиск начального символа email
          int begin = -1;

          for (int i = 0; i < ends.length; i++) {
            int t = sb.toString().lastIndexOf(ends[i], index);
            if (t != -1)
              begin = Math.max(begin, t);
          }

          // Skips an '@' with nothing before it.
          if (begin == index - 1) {
            offset = index + 1;
            continue;
          }

          // создание ссылки
          String link = sb.substring(begin + 1, end);
          String hiperLink = "<a href=\"mailto:" + link + "\">" + link + "</a>";

          sb.replace(begin + 1, end, hiperLink);

          offset = end - link.length() + hiperLink.length();

        }
        offset = index + 1;

      }

      wiki2html = sb.toString();

    }

    /**
     * For each '#', the loop parses longer and longer digit runs until parsing fails, so number
     * keeps the longest one and i ends one past the last digit. Example: "#12 " gives number 12
     * and i 3, which replaces "#12". A '#' that is not followed by a digit leaves number at 0, and
     * no lookup is made.
     */
    private void parseTaskNumber(String url) {
      log.call("parseTaskNumber");

      StringBuffer sb = new StringBuffer(wiki2html);
      int offset = 0, index = 0;

      while ((index = sb.toString().indexOf("#", offset)) != -1) {

        // разбор номера задачи, идущего после "#"
        int number = 0, i = 1;

        try {
          while ((number = Integer.parseInt(sb.substring(index + 1, index + 1 + i))) != -1) {
            i++;
          }
        } catch (Exception e) {
          // just continue
        }

        // поиск задачи
        TaskCacheItem tci = null;

        if (number != 0)
          try {
            // A lookup error is dropped and treated as no task found, so the text stays as it is.
            tci = TaskCacheManager.getInstance().findByNumber(String.valueOf(number));
          } catch (GranException e1) {
          }

        // A '#' right after '&' is skipped, which leaves character references such as "&#39;"
        // alone.
        if (tci != null && (index == 0 || sb.charAt(index - 1) != '&') && inParseZone(sb, index)) {
          String link = "<a href=\"" + url + "/jsp/SwitchAction.jsp?QUICK_GO=" + number + "\">#" + number + "</a>";

          sb.replace(index, index + i, link);

          offset = index + link.length();

        } else {
          // куда еще идти
          offset = index + 1;
        }

      }

      wiki2html = sb.toString();

    }

    /**
     * Returns false when index lies between the nearest "<a" at or before it and the next "</a",
     * or between the nearest "<img" and the next ">".
     */
    private boolean inParseZone(StringBuffer sb, int index) {
      int tagStart;

      if ((tagStart = sb.toString().lastIndexOf("<a", index)) != -1) {
        int tagEnd = sb.toString().indexOf("</a", tagStart);
        log.assertVal(tagEnd != -1, "!!! \"<a\" found, but \"</a\" not found!");

        if (tagEnd >= index)
          return false;
      }

      if ((tagStart = sb.toString().lastIndexOf("<img", index)) != -1) {
        int tagEnd = sb.toString().indexOf(">", tagStart);
        log.assertVal(tagEnd != -1, "!!! \"<img\" found, but \">\" not found!");

        if (tagEnd >= index)
          return false;
      }

      return true;
    }

    /**
     * Turns "[img path]" into an image tag with that path as its source; an empty "[img ]" is
     * passed over.
     */
    private void parseImgLinks() {
      log.call("parseImgLinks");

      StringBuffer sb = new StringBuffer(wiki2html);

      String startStr = "[img ";
      String finishStr = "]";

      int offset = 0, begin = 0;

      while (begin != -1) {
        begin = sb.toString().toLowerCase().indexOf(startStr, offset);

        if (begin != -1) {
          int end = sb.toString().indexOf(finishStr, begin + startStr.length());

          if (begin + startStr.length() != end) {
            String link = sb.substring(begin + startStr.length(), end);
            String imgTag = "<img src=\"" + link + "\">";
            sb.replace(begin, end + finishStr.length(), imgTag);
            offset = begin + imgTag.length();
          } else
            offset += startStr.length() + finishStr.length();
        }
      }

      wiki2html = sb.toString();
    }

  }

}
