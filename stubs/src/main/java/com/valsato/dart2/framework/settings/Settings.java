/*
 * Stand-in for the settings class of the host's framework, which can't be had here: one INI file,
 * read by ini4j. Written from its callers in src/main/java, with only the members they call.
 */
package com.valsato.dart2.framework.settings;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.math.NumberUtils;
import org.ini4j.Config;
import org.ini4j.Ini;

public class Settings {

  private final Ini ini = new Ini();

  /** Empty settings. */
  public Settings() {
    Config config = new Config();
    // key=value lines before the first [section] are the top-level properties
    config.setGlobalSection(true);
    // lines are taken as written: key=value, backslashes of Windows paths included
    config.setEscape(false);
    config.setEscapeNewline(false);
    config.setStrictOperator(true);
    config.setEmptyOption(true);
    ini.setConfig(config);
  }

  /** The settings of one INI file. */
  public Settings(File file) throws IOException {
    this();
    ini.load(file);
  }

  /** The top-level value of the key, or null. */
  public String getProperty(String key) {
    return ini.get(ini.getConfig().getGlobalSectionName(), key);
  }

  /** The top-level value of the key as an int, else the default. */
  public int getInteger(String key, int defaultValue) {
    return NumberUtils.toInt(getProperty(key), defaultValue);
  }

  /** The names of the sections that fit the pattern, in which %d stands for a decimal number. */
  public Set<String> getSections(String pattern) {
    Pattern regex = Pattern.compile(Pattern.quote(pattern).replace("%d", "\\E\\d+\\Q"));
    return ini.keySet().stream().filter(name -> regex.matcher(name).matches()).collect(Collectors.toSet());
  }

  /** The keys and values of the section; empty when there is no such section. */
  public Map<String, String> getSectionProperties(String section) {
    Map<String, String> properties = new HashMap<>();
    if (ini.containsKey(section)) {
      properties.putAll(ini.get(section));
    }
    return properties;
  }
}
