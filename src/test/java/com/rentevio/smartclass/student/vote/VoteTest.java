/*
 * Robolectric tests of the voting page, driven by a Classroom console. A vote open command opens
 * VoteActivity with one grid cell per candidate, and tapping a cell sends a MsgVote back to the
 * console. A vote close command ends the page. The second test sends a MsgVote with an action the
 * app does not handle, and relies on messages being handled in order to check that the action
 * opened nothing.
 */
package com.rentevio.smartclass.student.vote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import com.rentevio.smartclass.Classroom;
import com.rentevio.smartclass.Pages;
import com.rentevio.smartclass.msg.MsgVote;
import com.rentevio.smartclass.student.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VoteTest {

    @Test
    public void studentVotesAndWithdraws() throws Exception {
        try (Classroom room = Classroom.start()) {
            // Candidates are written UID:NAME[:ICON]. Amy's icon is a path on the console's web
            // server, which the app is expected to turn into an absolute URL with that server's
            // port. Ben has no icon.
            room.console.command("vote open a:Amy:/pics/amy.png b:Ben");
            ActivityController<VoteActivity> vote = Pages.open(VoteActivity.class);
            GridLayout grid = vote.get().findViewById(R.id.gridLayout);
            assertEquals(2, grid.getChildCount());
            View amy = grid.getChildAt(0);
            assertEquals("Amy", ((TextView) amy.findViewById(R.id.name)).getText().toString());
            assertEquals("http://127.0.0.1:" + room.console.getHttpPort() + "/pics/amy.png", ((MsgVote.Candidate) amy.getTag()).icon);

            assertTrue(amy.performClick());
            MsgVote ticket = room.console.awaitMessage(MsgVote.class, 5000);
            // Action 2 carries the ids of the chosen candidates. A second tap on the same cell
            // sends action 3 with the same id.
            assertEquals(2, ticket.action);
            assertArrayEquals(new String[]{"a"}, ticket.tickets);
            assertTrue(amy.isActivated());

            // A second tap withdraws the vote.
            assertTrue(amy.performClick());
            MsgVote withdrawn = room.console.awaitMessage(MsgVote.class, 5000);
            assertEquals(3, withdrawn.action);
            assertArrayEquals(new String[]{"a"}, withdrawn.tickets);

            room.console.command("vote close");
            Pages.closed(vote);
        }
    }

    @Test
    public void unknownActionIsIgnored() throws Exception {
        try (Classroom room = Classroom.start()) {
            MsgVote unknown = new MsgVote();
            unknown.action = 9;
            room.console.send(unknown);
            // Messages are handled in order: the first page opened is the next vote's.
            room.console.command("vote open x:Xu");
            ActivityController<VoteActivity> vote = Pages.open(VoteActivity.class);
            assertEquals(1, ((GridLayout) vote.get().findViewById(R.id.gridLayout)).getChildCount());
            // After the vote page, no other activity was started, so action 9 opened no page of
            // its own.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
            room.console.command("vote close");
            Pages.closed(vote);
        }
    }
}
