/*
 * Turns a comma-separated shortcut command string into a flat list of integer codes using a fixed
 * lookup table.
 */
package com.galdanix.main.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ShortCommandConvertUtil {

  /**
   * Direction and button tokens map to one code each. The four diagonal tokens map to two
   * direction codes, so "ul" yields the same codes as "u" followed by "l".
   */
  private static final Map<String, List<Integer>> commandMap =
      new HashMap<String, List<Integer>>() {
        {
          put("u", Collections.singletonList(19));
          put("d", Collections.singletonList(20));
          put("l", Collections.singletonList(21));
          put("r", Collections.singletonList(22));
          put("a", Collections.singletonList(96));
          put("b", Collections.singletonList(97));
          put("x", Collections.singletonList(99));
          put("y", Collections.singletonList(100));

          put(
              "dl",
              Arrays.asList(
                  20,
                  21
              )); // 左下
          put(
              "dr",
              Arrays.asList(
                  20,
                  22
              )); // 右下
          put(
              "ul",
              Arrays.asList(
                  19,
                  21
              )); // 左上
          put(
              "ur",
              Arrays.asList(
                  19,
                  22
              ));// 右上

          put("l1", Collections.singletonList(102));
          put("l2", Collections.singletonList(104));
          put("r1", Collections.singletonList(103));
          put("r2", Collections.singletonList(105));
          put("l3", Collections.singletonList(106));
          put("r3", Collections.singletonList(107));
        }
      };

  /**
   * 将快捷指令转换给对应的虚拟按键逻辑键
   */
  public static List<Integer> convert(String command) {
    List<Integer> result = new ArrayList<>();
    // Null or empty input gives an empty, modifiable list rather than null.
    if (command == null || command.isEmpty()) {
      return result;
    }
    // Tokens must match exactly, with no trimming or case folding, so " a" or "A" are skipped
    // silently. Codes are appended in token order and duplicates are kept: "ul,a,u" gives [19, 21,
    // 96, 19].
    String[] commandArray = command.split(",");
    for (String commandItem : commandArray) {
      if (commandMap.containsKey(commandItem)) {
        result.addAll(Objects.requireNonNull(commandMap.get(commandItem)));
      }
    }
    return result;
  }
}
