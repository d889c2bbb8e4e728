/*
 * Stand-in for the game runtime's group voice natives (a Robolectric shadow). takeChange hands
 * what a run queued with queue(): {id, wss URL, token} opens a session, any other change closes
 * it. updateSpeakers and closed record what they get.
 */
package com.quadafen.mobile;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GroupVoice.class)
public class ShadowGroupVoice {
  private static final ArrayDeque<String[]> changes = new ArrayDeque<>();
  /** The names of each updateSpeakers call, as "id:a,b". */
  public static final List<String> speakers = new ArrayList<>();
  public static final List<Integer> closed = new ArrayList<>();

  public static void reset() {
    changes.clear();
    speakers.clear();
    closed.clear();
  }

  public static void queue(String... change) { changes.add(change); }

  @Implementation protected static String[] takeChange() { return changes.poll(); }

  @Implementation protected static void updateSpeakers(int id, String[] activeNames) {
    speakers.add(id + ":" + String.join(",", activeNames));
  }

  @Implementation protected static void closed(int id) { closed.add(id); }
}
