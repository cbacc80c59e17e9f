package com.bravemex.core;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PostAcceptanceTasksTest {

    @Test
    @SuppressWarnings("unchecked")
    public void pendingTasksRunOnceWithTheCoreUntilReset() throws Exception {
        List<BraveMexCore> ranWith = new ArrayList<>();
        int[] hooks = {0};
        BraveMexCore core = new BraveMexCore(new Session("rec-1", 1), null) {
            @Override
            void onPostAcceptanceTasksRun() {
                hooks[0]++;
            }
        };
        // Nothing in the tree adds tasks (the list is private), so the test puts them there.
        PostAcceptanceTasks.reset(true);
        Field pending = PostAcceptanceTasks.class.getDeclaredField("pendingTasks");
        pending.setAccessible(true);
        List<PostAcceptanceTasks.Task> tasks = (List<PostAcceptanceTasks.Task>) pending.get(null);
        tasks.add(c -> {
            throw new IllegalStateException("failing task");
        });
        tasks.add(ranWith::add);

        PostAcceptanceTasks.runAll(core);
        PostAcceptanceTasks.runAll(core);
        assertEquals(Arrays.asList(core), ranWith);
        assertEquals(1, hooks[0]);

        PostAcceptanceTasks.reset(false);
        PostAcceptanceTasks.runAll(core);
        assertEquals(2, ranWith.size());
        PostAcceptanceTasks.reset(true);
        PostAcceptanceTasks.runAll(core);
        assertEquals(2, ranWith.size());
        assertEquals(3, hooks[0]);
    }
}
