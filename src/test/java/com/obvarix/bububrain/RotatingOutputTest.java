/*
 * RotatingOutput's rules: on open, an oversized log keeps only its newest whole lines, and a
 * write that would pass the limit first moves the log to its ".previous.log" sibling.
 */
package com.obvarix.bububrain;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RotatingOutputTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  private static void write(RotatingOutput output, String text) throws Exception {
    // text.length() equals the UTF-8 byte count only for ASCII, which every string here is.
    output.write(text.getBytes(StandardCharsets.UTF_8), text.length());
  }

  @Test
  public void trimsBothLogsToTheirNewestWholeLinesOnOpen() throws Exception {
    File log = new File(folder.getRoot(), "logs/gateway.log");
    File previous = new File(folder.getRoot(), "logs/gateway.previous.log");
    log.getParentFile().mkdirs();
    Files.write(log.toPath(), "first\nsecond\nthird\n".getBytes(StandardCharsets.UTF_8));
    Files.write(previous.toPath(), "old line\nolder\n".getBytes(StandardCharsets.UTF_8));
    // With a limit of 8 bytes, "first\nsecond\nthird\n" (19 bytes) keeps "third\n" (6), since
    // "second\nthird\n" is 13; "old line\nolder\n" (15) keeps "older\n".
    new RotatingOutput(log, 8).close();
    assertEquals("third\n", read(log));
    assertEquals("older\n", read(previous));
  }

  @Test
  public void movesTheLogAsideBeforeAWriteWouldPassTheLimit() throws Exception {
    File log = new File(folder.getRoot(), "gateway.log");
    // With a limit of 10, "one\n" and "two\n" make 8 bytes, and "three\n" would make 14, so the
    // log moves aside before the third write.
    try (RotatingOutput output = new RotatingOutput(log, 10)) {
      write(output, "one\n");
      write(output, "two\n");
      write(output, "three\n");
    }
    assertEquals("one\ntwo\n", read(new File(folder.getRoot(), "gateway.previous.log")));
    assertEquals("three\n", read(log));
  }
}
