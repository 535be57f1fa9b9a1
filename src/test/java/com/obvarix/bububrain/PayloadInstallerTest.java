/*
 * PayloadInstaller's rules: a version installs once, a new one replaces the tree, an interrupted
 * swap is recovered, and a payload that is incomplete or escapes its limits is refused with the
 * old tree left in place.
 */
package com.obvarix.bububrain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PayloadInstallerTest {
  /**
   * The four entries a payload must have; dropping the last gives an incomplete payload.
   */
  private static final List<String> COMPLETE = Arrays.asList(
      "runtime.bundle.cjs", "package.json", "kernel-manifest.json", "src/js/lib/admin-panel.html");

  @Rule public TemporaryFolder folder = new TemporaryFolder();
  /**
   * Counts how often the payload stream is opened, showing whether an install read the zip at all.
   */
  private int opened;

  /**
   * Each entry's content is its own name; with extraBytes above zero, large.bin gets zeroed 1 MiB
   * blocks, rounded up to whole blocks, so 33L << 20 writes 33 blocks, 33 MiB.
   */
  private static byte[] zip(List<String> names, long extraBytes) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (String name : names) {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(name.getBytes(StandardCharsets.UTF_8));
      }
      if (extraBytes > 0) {
        zip.putNextEntry(new ZipEntry("large.bin"));
        byte[] block = new byte[1 << 20];
        for (long written = 0; written < extraBytes; written += block.length) zip.write(block);
      }
    }
    return bytes.toByteArray();
  }

  private static List<String> with(String... more) {
    List<String> names = new ArrayList<>(COMPLETE);
    names.addAll(Arrays.asList(more));
    return names;
  }

  /**
   * The supplier counts each open, and the callback checks that it receives a directory.
   */
  private void install(String version, byte[] payload) throws IOException {
    PayloadInstaller.install(folder.getRoot(), version, () -> {
      opened++;
      return new ByteArrayInputStream(payload);
    }, directory -> assertTrue(directory.isDirectory()));
  }

  private File brain(String path) {
    return new File(folder.getRoot(), "brain/" + path);
  }

  /**
   * Lists every name under the root that starts with "brain", so a leftover sibling such as
   * brain.previous shows up next to brain.
   */
  private String[] tree() {
    return folder.getRoot().list((directory, name) -> name.startsWith("brain"));
  }

  @Test
  public void installsAVersionOnceAndReplacesTheTreeForANewOne() throws Exception {
    install("1", zip(with("old.txt"), 0));
    // Installing the same version again does not open the payload and keeps old.txt from the first
    // tree.
    install("1", zip(COMPLETE, 0));
    assertEquals(1, opened);
    assertTrue(brain("old.txt").isFile());
    // A new version replaces the whole tree, so old.txt is gone.
    install("2", zip(COMPLETE, 0));
    assertFalse(brain("old.txt").exists());
    assertEquals("2", new String(Files.readAllBytes(brain("payload.version").toPath()), StandardCharsets.UTF_8));
    assertArrayEquals(new String[] {"brain"}, tree());
  }

  @Test
  public void recoversFromAnInterruptedSwap() throws Exception {
    install("1", zip(COMPLETE, 0));
    File active = new File(folder.getRoot(), "brain");
    File retired = new File(folder.getRoot(), "brain.previous");
    // Stopped after the old tree was moved aside: the old tree comes back.
    assertTrue(active.renameTo(retired));
    // The re-run restores the old tree without opening the payload.
    install("1", zip(COMPLETE, 0));
    assertEquals(1, opened);
    assertTrue(brain("payload.version").isFile());
    // Stopped after the new tree took its place: only the backup goes.
    assertTrue(new File(retired, "stale").mkdirs());
    install("1", zip(COMPLETE, 0));
    assertArrayEquals(new String[] {"brain"}, tree());
  }

  @Test
  public void refusesABadPayloadAndKeepsTheOldTree() throws Exception {
    install("1", zip(COMPLETE, 0));
    List<String> tooMany = with();
    // COMPLETE plus 510 notes makes 514 entries, which the test expects to be too many.
    for (int i = 0; i < 510; i++) tooMany.add("notes/" + i + ".txt");
    // Refused in order: a payload without admin-panel.html, an entry escaping with ../, a path
    // written with backslashes, too many entries, and 33 MiB of extra data.
    List<byte[]> refused = Arrays.asList(
        zip(COMPLETE.subList(0, 3), 0),
        zip(with("../escape.txt"), 0),
        zip(with("src\\js\\lib\\admin-panel.html"), 0),
        zip(tooMany, 0),
        zip(COMPLETE, 33L << 20));
    for (byte[] payload : refused) {
      assertThrows(IOException.class, () -> install("2", payload));
      // After each refusal, version 1 and a single brain tree remain.
      assertEquals("1", new String(Files.readAllBytes(brain("payload.version").toPath()), StandardCharsets.UTF_8));
      assertArrayEquals(new String[] {"brain"}, tree());
    }
    // The ../ entry never reached the folder above brain/.
    assertFalse(new File(folder.getRoot(), "escape.txt").exists());
  }
}
