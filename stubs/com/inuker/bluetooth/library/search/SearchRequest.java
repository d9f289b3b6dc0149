// Stand-in for the BLE client library com.inuker.bluetooth.library, built on android.bluetooth.
package com.inuker.bluetooth.library.search;

import java.util.ArrayList;
import java.util.List;

/**
 * The steps of a search, run in order; durations in ms.
 */
public class SearchRequest {
    private final List<Step> steps;

    private SearchRequest(List<Step> steps) {
        this.steps = steps;
    }

    public List<Step> getSteps() {
        return steps;
    }

    public static class Step {
        public final boolean classic;
        public final int duration;

        Step(boolean classic, int duration) {
            this.classic = classic;
            this.duration = duration;
        }
    }

    public static class Builder {
        private final List<Step> steps = new ArrayList<>();

        public Builder searchBluetoothLeDevice(int duration, int times) {
            for (int i = 0; i < times; i++) {
                steps.add(new Step(false, duration));
            }
            return this;
        }

        public Builder searchBluetoothLeDevice(int duration) {
            return searchBluetoothLeDevice(duration, 1);
        }

        public Builder searchBluetoothClassicDevice(int duration) {
            steps.add(new Step(true, duration));
            return this;
        }

        public SearchRequest build() {
            return new SearchRequest(steps);
        }
    }
}
