/* Reads the plain data files in stubs/data that the native stand-ins take their state from. */
package com.quadafen.mobile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

final class StandInData {
  private StandInData() {}

  static Path file(String name) {
    return Path.of(System.getProperty("stubs.dir", "stubs"), "data", name);
  }

  /** The file's lines, less blank ones and # comments. */
  static List<String> lines(Path file) {
    try {
      return Files.readAllLines(file).stream()
          .filter(line -> !line.isBlank() && !line.startsWith("#")).collect(Collectors.toList());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
