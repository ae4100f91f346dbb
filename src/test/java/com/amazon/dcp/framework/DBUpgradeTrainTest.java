package com.amazon.dcp.framework;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DBUpgradeTrainTest {
    private final List<Integer> mRun = new ArrayList<Integer>();

    private Runnable step(final int version) {
        return new Runnable() {
            @Override
            public void run() {
                mRun.add(version);
            }
        };
    }

    @Test
    public void runsOnlyStepsAboveFromUpToTargetInVersionOrder() {
        DBUpgradeTrain train = new DBUpgradeTrain();
        train.addUpgrade(4, step(4));
        train.addUpgrade(2, step(2));
        train.addUpgrade(3, step(3));
        train.addUpgrade(5, step(5));

        train.upgrade(2, 4);

        assertEquals(Arrays.asList(3, 4), mRun);
    }
}
