/*
 * Records how one provider fared within an ad load: its id, whether it loaded, its start time
 * relative to the whole load, its duration and its error. Results are compared on all fields and
 * printed as one line.
 */
package com.peltabex.mediation.ads.model;

public class AdapterLoadResult {
    public final int id;
    public final int relativeStartTime;
    public final boolean didLoad;
    public final int duration;
    public final AdapterLoadError error;

    public AdapterLoadResult(int id, boolean didLoad, int relativeStartTime, int duration, AdapterLoadError error) {
        this.id = id;
        this.didLoad = didLoad;
        this.relativeStartTime = relativeStartTime;
        this.duration = duration;
        this.error = error;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof AdapterLoadResult) {
            AdapterLoadResult other = (AdapterLoadResult) o;
            return (this.id == other.id &&
                    this.relativeStartTime == other.relativeStartTime &&
                    this.didLoad == other.didLoad &&
                    this.duration == other.duration &&
                    (this.error != null && this.error.equals(other.error) || this.error == other.error)
            );
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("Provider id: ").append(id);
        if (didLoad)
            b.append(" Cached");
        else
            b.append(" Did Not Load");
        // For example, provider 3 that did not load prints "Provider id: 3 Did Not Load Start
        // time: 120 Duration: 40 Error: " followed by its error.
        b.append(" Start time: ").append(relativeStartTime)
                .append(" Duration: ").append(duration)
                .append(" Error: ").append(error);
        return b.toString();
    }
}
