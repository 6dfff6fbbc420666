/*
 * Exercises the answer race on the student side. Console commands prepare, start, report results
 * and scores, and close the race, while the test checks RaceActivity's views and the messages the
 * student sends back. The first test follows a race won by another student; the second has the
 * user win, after a stray answer message. resultLayout reads the layout id that RaceActivity
 * stores as the tag of the content view's last child.
 */
package com.rentevio.smartclass.student.race;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rentevio.smartclass.Classroom;
import com.rentevio.smartclass.Pages;
import com.rentevio.smartclass.msg.MsgHDRaceAnswer;
import com.rentevio.smartclass.msg.MsgPraise;
import com.rentevio.smartclass.student.R;
import com.rentevio.smartclass.student.YKStudent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RaceTest {

    @Test
    public void studentRacesAndPraisesTheWinner() throws Exception {
        try (Classroom room = Classroom.start()) {
            // Race 7 is prepared; the start button stays disabled and the preparing view visible
            // until the start command arrives.
            room.console.command("race prepare 7");
            ActivityController<RaceActivity> race = Pages.open(RaceActivity.class);
            RaceActivity page = race.get();
            assertTrue(YKStudent.getEvent().isRaceActivated());
            assertFalse(page.findViewById(R.id.raceStart).isEnabled());
            assertEquals(View.VISIBLE, page.findViewById(R.id.racePrepare).getVisibility());

            room.console.command("race start");
            // Pages.update hands the command's new intent to the open page.
            Pages.update(race);
            assertEquals(View.GONE, page.findViewById(R.id.racePrepare).getVisibility());
            assertTrue(page.findViewById(R.id.raceStart).performClick());
            // Clicking start must send an answer with action 2 and the prepared id 7 within five
            // seconds.
            MsgHDRaceAnswer answer = room.console.awaitMessage(MsgHDRaceAnswer.class, 5000);
            assertEquals(2, answer.action);
            assertEquals(7, answer.id);

            // Another student won: the others' result, with the winner's photo from the console.
            room.console.command("race result u2 Bob /pics/bob.png");
            String icon = Pages.update(race).getStringExtra(RaceActivity.ARG_RACE_RESULT_ICON);
            assertTrue(icon, icon.startsWith("http://127.0.0.1:" + room.console.getHttpPort() + "/pics/bob.png?time="));
            assertEquals(R.layout.student__race_result_2, resultLayout(page));
            assertEquals("Bob", ((TextView) page.findViewById(R.id.name)).getText().toString());
            assertTrue(page.findViewById(R.id.praise).performClick());
            // Praising sends the winner's unique id, u2, back to the console.
            assertEquals("u2", room.console.awaitMessage(MsgPraise.class, 5000).uniqueId);

            room.console.command("race score u2 3 5");
            Pages.update(race);
            // Scores 3 and 5 are checked through the same format resource the page uses, so the
            // wording can change without breaking the test.
            assertEquals(page.getString(R.string.student__praise_details, 3, 5), ((TextView) page.findViewById(R.id.details)).getText().toString());

            room.console.command("race close");
            Pages.closed(race);
            // Closing finishes the page and clears the race flag.
            assertFalse(YKStudent.getEvent().isRaceActivated());
        }
    }

    @Test
    public void winnerSeesItsOwnResultAndUnknownActionIsIgnored() throws Exception {
        try (Classroom room = Classroom.start()) {
            MsgHDRaceAnswer unknown = new MsgHDRaceAnswer();
            unknown.action = 2;
            // An answer message with action 2 sent from the console must start no page, as the
            // peek below checks.
            room.console.send(unknown);
            // The user is u1.
            room.console.command("race result u1 Ann");
            ActivityController<RaceActivity> race = Pages.open(RaceActivity.class);
            assertEquals(R.layout.student__race_result_1, resultLayout(race.get()));
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
            room.console.command("race close");
            Pages.closed(race);
        }
    }

    /** The result overlay's layout (RaceActivity tags it with its id). */
    private static int resultLayout(RaceActivity page) {
        ViewGroup content = page.findViewById(android.R.id.content);
        // The overlay must be the last child of the content view, and its tag must box a layout
        // id; otherwise the cast fails.
        return (Integer) content.getChildAt(content.getChildCount() - 1).getTag();
    }
}
