/*
 * Classifies numeric GRAM error codes using two private static sets that the static block fills
 * once when the class loads. One set holds codes that call for a site database update; the other
 * holds codes after which the job may be restarted. The two public methods only test membership,
 * so an error code is checked against each set on its own, and a code may be in one set, both or
 * neither.
 */
package org.bralevo.FT;

import java.util.TreeSet;

public class GramErrorHandler {
    /**
     * A TreeSet keeps the codes sorted and answers contains in logarithmic time. Adding the same
     * code twice leaves a single entry, so re-adding an existing code changes nothing.
     */
    private static TreeSet<Integer> errorsThatRequireDBUpdate = new TreeSet<>();

    private static TreeSet<Integer> errorsThatCanRestart = new TreeSet<>();
    /**
     * This code is added only to the restart set. A failed stage-out can therefore lead to a
     * restart while needUpdateErrorCount still returns false for it.
     */
    private static final int STAGE_OUT_FAILED = 155;
    private static final int RSL_PARADYN = 60;
    private static final int RSL_QUEUE = 62;

    static {
        // Any error requiring updating site database
        errorsThatRequireDBUpdate.add(3);
        errorsThatRequireDBUpdate.add(6);
        errorsThatRequireDBUpdate.add(9);
        errorsThatRequireDBUpdate.add(10);
        errorsThatRequireDBUpdate.add(12);
        errorsThatRequireDBUpdate.add(16);
        errorsThatRequireDBUpdate.add(17);
        errorsThatRequireDBUpdate.add(21);
        errorsThatRequireDBUpdate.add(22);
        errorsThatRequireDBUpdate.add(23);
        errorsThatRequireDBUpdate.add(24);
        errorsThatRequireDBUpdate.add(25);
        errorsThatRequireDBUpdate.add(27);
        errorsThatRequireDBUpdate.add(28);
        errorsThatRequireDBUpdate.add(30);
        errorsThatRequireDBUpdate.add(31);
        errorsThatRequireDBUpdate.add(32);
        errorsThatRequireDBUpdate.add(33);
        errorsThatRequireDBUpdate.add(34);
        errorsThatRequireDBUpdate.add(47);
        errorsThatRequireDBUpdate.add(49);
        errorsThatRequireDBUpdate.add(66);
        errorsThatRequireDBUpdate.add(67);
        errorsThatRequireDBUpdate.add(68);
        errorsThatRequireDBUpdate.add(69);
        errorsThatRequireDBUpdate.add(70);
        errorsThatRequireDBUpdate.add(71);
        errorsThatRequireDBUpdate.add(75);
        errorsThatRequireDBUpdate.add(77);
        errorsThatRequireDBUpdate.add(78);
        errorsThatRequireDBUpdate.add(79);
        errorsThatRequireDBUpdate.add(89);
        errorsThatRequireDBUpdate.add(91);
        errorsThatRequireDBUpdate.add(93);
        errorsThatRequireDBUpdate.add(94);
        errorsThatRequireDBUpdate.add(95);
        errorsThatRequireDBUpdate.add(107);
        errorsThatRequireDBUpdate.add(108);
        errorsThatRequireDBUpdate.add(111);
        errorsThatRequireDBUpdate.add(37);
        errorsThatRequireDBUpdate.add(18);

        // The named constants are added after the plain numbers, but insertion order has no effect
        // on a TreeSet.
        errorsThatRequireDBUpdate.add(RSL_QUEUE);
        errorsThatRequireDBUpdate.add(RSL_PARADYN);

        // These errors can be remedied by restarting the job
        errorsThatCanRestart.add(3);
        errorsThatCanRestart.add(6);
        errorsThatCanRestart.add(9);
        errorsThatCanRestart.add(10);
        errorsThatCanRestart.add(12);
        errorsThatCanRestart.add(16);
        errorsThatCanRestart.add(17);
        errorsThatCanRestart.add(21);
        errorsThatCanRestart.add(22);
        errorsThatCanRestart.add(23);
        errorsThatCanRestart.add(24);
        errorsThatCanRestart.add(25);
        errorsThatCanRestart.add(27);
        errorsThatCanRestart.add(28);
        errorsThatCanRestart.add(30);
        errorsThatCanRestart.add(32);
        errorsThatCanRestart.add(33);
        errorsThatCanRestart.add(34);
        errorsThatCanRestart.add(47);
        errorsThatCanRestart.add(49);
        errorsThatCanRestart.add(66);
        errorsThatCanRestart.add(67);
        errorsThatCanRestart.add(68);
        errorsThatCanRestart.add(69);
        errorsThatCanRestart.add(70);
        errorsThatCanRestart.add(71);
        errorsThatCanRestart.add(77);
        errorsThatCanRestart.add(78);
        errorsThatCanRestart.add(79);
        errorsThatCanRestart.add(89);
        errorsThatCanRestart.add(91);
        errorsThatCanRestart.add(92);
        errorsThatCanRestart.add(94);
        errorsThatCanRestart.add(95);
        errorsThatCanRestart.add(107);
        errorsThatCanRestart.add(108);
        errorsThatCanRestart.add(111);
        errorsThatCanRestart.add(37);
        errorsThatCanRestart.add(18);

        errorsThatCanRestart.add(STAGE_OUT_FAILED);
        errorsThatCanRestart.add(RSL_QUEUE);
        errorsThatCanRestart.add(RSL_PARADYN);
    }

    /**
     * Returns true only for codes added to the update set in the static block. For example, 31
     * gives true here but false from canRestartJob. Any code never added, such as 0 or a negative
     * number, gives false.
     */
    public static boolean needUpdateErrorCount(int gramError)  {
        return errorsThatRequireDBUpdate.contains(gramError);
    }

    /**
     * Returns true only for codes in the restart set. For example, 92 and 155 give true here but
     * false from needUpdateErrorCount.
     */
    public static boolean canRestartJob(int gramError)  {
        return errorsThatCanRestart.contains(gramError);
    }
}
