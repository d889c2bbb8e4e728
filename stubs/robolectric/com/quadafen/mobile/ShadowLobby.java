/*
 * Stand-in for the game server session behind the Lobby natives that the app calls (a Robolectric
 * shadow; enter, reached only from the uncalled showWorld, has none). Accounts, passwords and
 * characters come from stubs/data/accounts.txt (a run may point accountsFile elsewhere). open needs
 * the three files Lobby copies into filesDir and answers 1 for a good sign-in, else 100 plus the
 * server's decline code: 0 wrong password, 2 unknown account, 3 signed in elsewhere; with
 * reachable false it fails to connect (0). A run drops the session with drop().
 */
package com.quadafen.mobile;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(Lobby.class)
public class ShadowLobby extends ShadowActivity {
  public static Path accountsFile = StandInData.file("accounts.txt");
  public static volatile boolean reachable = true;
  /** The slot World was prepared for, -1 when none; and whether cancelWorld was called. */
  public static volatile int worldSlot = -1;
  public static volatile boolean worldCancelled;
  /** The signed-in account's characters as name, level pairs; null while no session is open. */
  private static volatile String[] characters;

  public static void reset() {
    accountsFile = StandInData.file("accounts.txt");
    reachable = true;
    worldSlot = -1;
    worldCancelled = false;
    characters = null;
  }

  public static void drop() { characters = null; }

  @Implementation protected static int open(String filesDir, String account, String password) {
    characters = null;
    for (String name : new String[] {"DMGMain.cfg", "Enc1.dat", "Dec2.dat"})
      if (!new File(filesDir, name).isFile()) return 0;
    if (!reachable) return 0;
    for (String line : StandInData.lines(accountsFile)) {
      String[] fields = line.trim().split("\\s+");
      if (!fields[0].equals(account)) continue;
      if (!fields[1].equals(password)) return 100;
      if (fields[2].equals("elsewhere")) return 103;
      List<String> roster = new ArrayList<>();
      if (!fields[3].equals("-"))
        for (String character : fields[3].split(",")) roster.addAll(List.of(character.split(":")));
      characters = roster.toArray(new String[0]);
      return 1;
    }
    return 102;
  }

  @Implementation protected static String[] characters() {
    String[] roster = characters;
    return roster == null ? new String[0] : roster.clone();
  }

  @Implementation protected static boolean prepareWorld(int slot) {
    String[] roster = characters;
    if (roster == null || slot < 0 || slot >= roster.length / 2) return false;
    worldSlot = slot;
    return true;
  }

  @Implementation protected static void cancelWorld() {
    worldCancelled = true;
    worldSlot = -1;
  }

  @Implementation protected static boolean connected() { return characters != null; }

  @Implementation protected static void close() { characters = null; }
}
