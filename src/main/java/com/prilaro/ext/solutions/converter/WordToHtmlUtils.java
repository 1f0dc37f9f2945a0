/*
 * Helpers for turning word-processor formatting into HTML and CSS. Enums pair underline, bullet
 * and list kinds with CSS property names and values, and small converters produce Roman and letter
 * list numbers. A character width table is parsed by loadTwipMap into a character-to-twips map,
 * which getTextSize fills lazily into the caller's map and uses to estimate the width of a text
 * run. That run length is the kind of value getTabFromTabStopsArray takes as prevRunTwipsLen.
 * consolidateStyles folds per-side entries of a style map into one shorthand entry.
 */
package com.prilaro.ext.solutions.converter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WordToHtmlUtils
{

   public static double ARIAL_VERDANA_RATIO = 0.9056603773584905;  
   /**
    * A fraction of an inch; multiplied by TWIPS_PER_INCH it gives the 64.8-twip tolerance used in
    * getTabFromTabStopsArray.
    */
   public static double MARGINAL_ERROR = 0.045;
   public static final float TWIPS_PER_INCH = 1440f;
   public static final float TWIPS_PER_PIXEL = 15f;
   public static final int TWIPS_PER_PT = 20;
   /**
    * Applied to every non-space character width in getTextSize when the style element is "bold".
    */
   public static final float BOLD_FACTOR = 1.13f;
   public static final float DEFAULT_FONT_SIZE = 10f;
   /**
    * 1440 / 2 = 720 twips, the value getTabFromTabStopsArray falls back to when no explicit stop
    * fits.
    */
   public static final float TWIPS_PER_TAB = TWIPS_PER_INCH / 2;
   public static final float POINTS_PER_INCH = 72f;
   public static final float INCH_PER_TAB = 0.5f;
   public static final String BOLD_CODE = "53,8";
   public static final String ITALIC_CODE = "54,8";
   public static final String UNDERLINE_CODE = "62,42";
   public static final String FONTSIZE_CODE = "67,74";

   /**
    * Parallel arrays in descending order that include the subtractive pairs, so the greedy loop in
    * convertIntToRoman yields canonical numerals; both must keep the same length and order.
    */
   private static final int[] ROMAN_VALUES_NUMBERS = { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };
   private static final String[] ROMAN_VALUES_CHARS = { "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I" };

   /**
    * Each constant pairs a CSS property with its value; only SINGLE uses text-decoration, the rest
    * draw a bottom border.
    */
   public enum UnderlineType
   {
      SINGLE("text-decoration", "underline"), DOUBLE("border-bottom", "3px double"), THICK("border-bottom", "solid 2px black"), DOTTED("border-bottom", "1px black dotted"), DASH("border-bottom", "1px black dashed");

      private String propertyName;
      private String value;

      private UnderlineType(String propertyName, String value)
      {
         this.propertyName = propertyName;
         this.value = value;
      }

      public String getPropertyName()
      {
         return propertyName;
      }

      public String getPropertyValue()
      {
         return value;
      }
   }

   /**
    * The code strings become keys of the bullet map in loadBulletsMap, and a constant maps to the
    * ListType of the same constant name, so names must match across the two enums.
    */
   public enum BulletType
   {
      DISC("f0b7"),
      CIRCLE("6f"),
      WHITE_SQUARE("f0fa"),
      MEDIUM_BLACK_SQUARE("f06e"),
      SMALL_BLACK_SQUARE("f0a7"),
      MEDIUM_DASH("ad"),
      SMALL_DASH("2d"),
      CHECK_MARK("f0fc"),
      MULTIPLE_DIAMONDS("f076"),
      ARROW("f0d8");

      private String name;

      private BulletType(String name)
      {
         this.name = name;
      }

      public String getCodeString()
      {
         return name;
      }

   }

   public enum ListType
   {
      DECIMAL("decimal"), UPPER_ROMAN("upper-roman"), LOWER_ROMAN("lower-roman"), UPPER_ALPHA("upper-alpha"), LOWER_ALPHA(
         "lower-alpha"), DISC("disc"), CIRCLE("circle"), WHITE_SQUARE("white_square"), MEDIUM_BLACK_SQUARE("medium_black_square"), SMALL_BLACK_SQUARE(
         "small_black_square"), MEDIUM_DASH("medium_dash"), SMALL_DASH("medium_small"), CHECK_MARK("check_mark"), MULTIPLE_DIAMONDS(
         "multiple_diamonds"), ARROW("arrow"), INHERIT("inherit"), NONE("none");
      private String name;

      private ListType(String name)
      {
         this.name = name;
      }

      /**
       * Returns the stored style name rather than the constant name, so string concatenation of
       * UPPER_ROMAN gives "upper-roman".
       */
      public String toString()
      {
         return name;
      }
   }

   /**
    * Greedy subtraction of the largest value that still fits: 1994 takes M (994 left), CM (94), XC
    * (4), IV (0), giving "MCMXCIV". Values outside 1..3999 come back as plain decimal text, e.g. 0
    * gives "0".
    */
   public static String convertIntToRoman(int argNum)
   {

      if (argNum >= 4000 || argNum < 1)
      {
         return Integer.toString(argNum);
      }
      StringBuffer result = new StringBuffer(10);
      for (int i = 0; i < ROMAN_VALUES_NUMBERS.length; i++)
      {
         while (argNum >= ROMAN_VALUES_NUMBERS[i])
         {
            argNum -= ROMAN_VALUES_NUMBERS[i];
            result.append(ROMAN_VALUES_CHARS[i]);
         }
      }
      return result.toString();
   }

   private static final char[] ALPHABET = "abcdefghijklmnopqrstuvwxyz".toCharArray();

   /**
    * Repeats one letter, so 1..26 give a..z, then 27..52 give aa..zz. Count is (num-1)/26+1 and
    * the letter index is (num-1)%26: 28 gives 2 copies of 'b', "bb". num must be at least 1,
    * because a negative remainder makes the array index throw.
    */
   public static String convertIntToLetter(final int num)
   {

      final char[] res = new char[ (num - 1) / ALPHABET.length + 1];
      Arrays.fill(res, ALPHABET[ (num - 1) % ALPHABET.length]);
      return new String(res);
   }

   public static void addStyle(Map<String, String> styles, String styleName, String styleValue)
   {
      styles.put(styleName, styleValue);
   }

   /**
    * Passes a null default, so any missing side leaves the map unchanged.
    */
   public static void consolidateStyles(Map<String, String> styles, String name, String[] parts)
   {
      consolidateStyles(styles, name, parts, null, null);
   }

   public static void consolidateStyles(Map<String, String> styles, String name, String[] parts, String suffix)
   {
      consolidateStyles(styles, name, parts, suffix, null);
   }

   /**
    * Parses only the leading run of digits, '.', '-' and '+' and stops at the first other
    * character, so "12.5pt" gives 12.5. A missing key throws NullPointerException, and a value
    * with no numeric prefix throws NumberFormatException.
    */
   public static double getValue(Map<String, String> styleMap, String key)
   {
      String value = styleMap.get(key);
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < value.length(); i++)
      {
         if (Character.isDigit(value.charAt(i)) || value.charAt(i) == '.' || value.charAt(i) == '-' || value.charAt(i) == '+')
         {
            sb.append(value.charAt(i));
         }
         else
         {
            break;
         }
      }
      return Double.parseDouble(sb.toString());
   }

   /**
    * Hands out the table array itself rather than a copy, so any change a caller makes alters the
    * shared table.
    */
   public static String[][] getTwipValue()
   {
      return NUM_CHAR_PER_INCH;
   }

   /**
    * Null and empty text count as only spaces. Only ASCII space and no-break space (160) pass, so
    * a tab or newline returns false.
    */
   public static boolean isOnlySpace(String text)
   {

      if (text == null)
      {
         return true;
      }

      for (int i = 0; i < text.length(); i++)
      {
         if (text.charAt(i) != ' ' && text.charAt(i) != 160)
         {
            return false;
         }
      }
      return true;
   }

   /**
    * valueOf throws IllegalArgumentException when ListType has no constant of the bullet's name,
    * and the catch then maps that code to DISC. An entry already in the map under the same code is
    * replaced.
    */
   public static void loadBulletsMap(HashMap<String, ListType> bulletMap)
   {
      for (BulletType bullet : BulletType.values())
      {
         try
         {
            bulletMap.put(bullet.getCodeString(), ListType.valueOf(bullet.name()));
         }
         catch (Exception e)
         {
            bulletMap.put(bullet.getCodeString(), ListType.DISC);
         }
      }
   }

   public static void loadTwipMap(Map<Character, Float> twipMap)
   {
      Character key;
      Float value;

      if (twipMap == null)
      {
         twipMap = new HashMap<Character, Float>();
      }

      for (String[] charList : WordToHtmlUtils.getTwipValue())
      {
         for (char element : charList[0].toCharArray())
         {
            key = element;
            // Twips per character = 1440 / (table number * 10). For example, "W" at 7 gives
            // 1440/70 ≈ 20.57, and "i" at 27 gives ≈ 5.33.
            value = TWIPS_PER_INCH / (Float.parseFloat(charList[1]) * 10f);
            twipMap.put(key, value);
         }
      }
   }

   /**
    * text[0] is the run and text[1] its weight, and text[1] must not be null. An empty caller map
    * is filled here and reused on later calls, while a null map gets a fresh one rebuilt on every
    * such call. Unknown characters count 60/5 = 12 twips, or 13.56 when bold. For example, plain
    * "Wi" ≈ 20.57 + 5.33 = 25.9, and bold ≈ 29.3.
    */
   public static double getTextSize(String[] text, Map<Character, Float> twipValueMap)
   {
      double size = 0;
      double multiFactor = 1;

      if (twipValueMap == null)
      {
         twipValueMap = new HashMap<Character, Float>();
      }
      if (twipValueMap.size() == 0)
      {
         WordToHtmlUtils.loadTwipMap(twipValueMap);
      }

      if (text[1].equals("bold"))
      {
         multiFactor = BOLD_FACTOR;
      }
      for (char c : text[0].toCharArray())
      {
         Character c1 = c;

         if (twipValueMap.containsKey(c1))
         {
            // Spaces keep their table width even in bold text, because multiFactor is skipped
            // here.
            if (c1 == ' ' || c1 == 160)
            {
               size += twipValueMap.get(c1) * 1;
            }
            else
            {
               size += twipValueMap.get(c1) * multiFactor;
            }
         }
         else
         {
            // Character not in the map: use a default width
            size += (60.0 * multiFactor) / 5;
         }

      }

      return size;
   }

   public static int getTabFromTabStopsArray(int tabStopPositions[], int numTabUsed, double prevRunTwipsLen)
   {
      int tabStopListSize = 0;
      int tabPos = 0;

      if (tabStopPositions != null)
      {
         tabStopListSize = tabStopPositions.length;
      }

      // Explicit stops remain. The scan starts at index numTabUsed-1, so numTabUsed must be at
      // least 1 here, since 0 would read index -1. It counts stops at or past the truncated run
      // length, keeping the latest, and stops after numTabUsed of them. For example, with stops
      // {720,1440,2160}, numTabUsed 1 and a run of 900: 720 is skipped and 1440 is returned.
      if (numTabUsed < tabStopListSize)
      {
         // Tab elements are explicit
         int counter = 0;
         for (int currentPos, i = numTabUsed - 1; i < tabStopListSize; i++)
         {
            currentPos = tabStopPositions[i];
            if (currentPos >= (int) prevRunTwipsLen) // Explicit Tab should be greater than prevRunTwipsLen as there is no additional MARGINAL_ERROR
            {
               counter++;
               tabPos = currentPos;
            }
            if (counter == numTabUsed)
            {
               break;
            }
         }

         // Too few stops lie past the run, so the 720-twip default is returned.
         if (counter < numTabUsed)
         {
            tabPos = (int) (TWIPS_PER_TAB);
         }
      }
      else
      {
         // Tab elments are exhausted
         if (tabStopPositions != null && tabStopPositions.length > 0)
         {
            // Reached only with at least one stop; with a null or empty array, tabPos stays 0 and
            // 0 is returned.
            int lastTabPos = tabStopPositions[tabStopListSize - 1];
            // If the last stop is behind the run by less than 64.8 twips, the result is that stop
            // plus 64.8, truncated. For example, last 1440 and run 1480 give 1504. Any larger gap
            // gives the 720 default.
            if (lastTabPos >= (int) prevRunTwipsLen)
            {
               tabPos = lastTabPos;
            }
            else if (prevRunTwipsLen - lastTabPos < (MARGINAL_ERROR * TWIPS_PER_INCH))
            {
               // Tab element is exhausted and the pageBreak falls just after our required Tab pos within marginal error then also take that
               // Marginal error does not depend upon the Tab Length. Using a fixed Twips value
               tabPos = (int) (lastTabPos + (MARGINAL_ERROR * TWIPS_PER_INCH));
            }
            else
            {
               // Tab element is exhausted and we do have some more length to handle. Keeping it simple and assumes that Tab stops will not be mixed
               tabPos = (int) (TWIPS_PER_TAB);
            }
         }
      }
      return tabPos;
   }

   /**
    * Consolidates similar CSS attributes into consolidated attributes. It also handles the
    * shorthand for top/right/bottom/left css attributes. For example border-left, border-right etc into consolidated border attribute
    */
   public static void consolidateStyles(Map<String, String> styles, String name, String[] parts, String suffix, String defaultValue)
   {
      // Keys are built as name-part-suffix. With name "border", part "top" and suffix "width", the
      // key is border-top-width; a null suffix gives border-top.
      String suf = (suffix == null) ? "" : "-" + suffix;

      List<String> values = new ArrayList<String>(parts.length);
      for (String part : parts)
      {
         if (styles.containsKey(name + "-" + part + suf))
         {
            values.add(styles.get(name + "-" + part + suf));
         }
         else if (defaultValue != null)
         {
            values.add(defaultValue);
         }
         else
         {
            // A side with neither an entry nor a default stops the merge, so the map is left
            // unchanged.
            return;
         }
      }
      // Applies the CSS shorthand collapse only for parts in exactly this order. Left is dropped
      // when it equals right, then bottom when it equals top, then right when it equals top. So
      // "1px 2px 1px 2px" becomes "1px 2px", and four equal values become one.
      if (Arrays.equals(parts, new String[]
      { "top", "right", "bottom", "left" })
         && values.get(1).equals(values.get(3)))
      {
         values.remove(3);
         if (values.get(0).equals(values.get(2)))
         {
            values.remove(2);
            if (values.get(0).equals(values.get(1)))
            {
               values.remove(1);
            }
         }
      }
      StringBuffer value = new StringBuffer();
      for (String v : values)
      {
         // A value holding a space cannot be joined into a space-separated shorthand, so the
         // method returns before anything is written.
         if (v.indexOf(" ") > -1)
         {
            return;
         }
         if (value.length() > 0)
         {
            value.append(" ");
         }
         value.append(v);
      }
      // Also removes sides that took the default; removing a key that is not there has no effect.
      styles.put(name + suf, value.toString());
      for (String part : parts)
      {
         styles.remove(name + "-" + part + suf);
      }
   }

   /**
    * Each row holds characters of equal width and that width as a characters-per-inch number in
    * text, which loadTwipMap parses. The space in the "j. " row and the no-break space row share
    * the value 21.
    */
   private static String[][] NUM_CHAR_PER_INCH = { { "W", "7" }, // 7 to 8 74pt
      { "m", "7.5" }, // 7.5 to 8.5 67pt
      { "M", "8.5" }, // 8.5 to 9 60 to 65pt
      { "wDGOQ", "9" }, // 9 to 10 54pt
      { "CHNU", "10" }, // 10 to 11 48-50 pt
      { "dghnqu1234567890ABEKRSVXZ", "11" }, // 11 to 12 44-45pt
      { "abekopvxyFPTY", "12" }, // 12 to 13 40-42pt
      { "c", "13" }, // 13 to 14
      { "szL", "14" }, // 14 to 15 34-35pt
      { "-", "15" }, // 15 to 16
      { ")(J", "16" }, // 16 to 18 30pt
      { "rtI", "18" }, // 18 to 20
      { "f", "20" }, // 20 to 21 24-25pt
      { "j. ", "21" }, // 21 to 26
      { "l", "26" }, // 26 to 27
      { "i", "27" }, // 27 to 28
      { "\u00A0", "21" },
   };
}
