/*
 * Holds the outcome of one ad load attempt: whether it loaded, when it started and how long it
 * took, why it ran, its error, the VAST errors seen and one result per provider tried. toString
 * renders all of this as a multi-line report.
 */
package com.peltabex.mediation.ads.model;

import com.peltabex.mediation.ads.loading.LoadReason;
import com.peltabex.mediation.ads.loading.TimestampedVastError;

import java.util.Arrays;
import java.util.HashSet;

public class AdLoadResult {
    public final boolean adDidLoad;
    public final long startTime;
    public final long duration;
    public final LoadReason loadReason;
    public final FuseCheckAdError error;
    public final AdapterLoadResult[] providerResults;
    public final HashSet<TimestampedVastError> vastErrors;

    public AdLoadResult(boolean adDidLoad, long startTime, long duration, LoadReason loadReason, FuseCheckAdError error, HashSet<TimestampedVastError> vastErrors, AdapterLoadResult... providerResults) {
        this.adDidLoad = adDidLoad;
        this.startTime = startTime;
        this.duration = duration;
        this.loadReason = loadReason;
        this.error = error;
        this.vastErrors = vastErrors;
        // A null varargs array becomes an empty one, so equals and toString can iterate
        // providerResults without a null check.
        this.providerResults = providerResults == null ? new AdapterLoadResult[0] : providerResults;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof AdLoadResult) {
            AdLoadResult other = (AdLoadResult) o;
            // Timing and loadReason are left out, so two attempts with the same outcome, the same
            // error, equal provider results in the same order and an equal VAST error set compare
            // equal.
            return (this.adDidLoad == other.adDidLoad &&
                    this.error == other.error &&
                    Arrays.equals(this.providerResults,other.providerResults) &&
                    this.vastErrors.equals(other.vastErrors)
            );
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("Result: ");
        if (adDidLoad)
            b.append("Cached ");
        else {
            b.append("Failed to Load with error: ")
                    .append(error).append(" ");
        }

        // For example, a loaded result with one provider prints "Result: Cached ", then the VAST
        // error set, then that provider's line between brackets on their own lines.
        b.append("\nVast Errors: " + vastErrors + "\n[\n");
        for (AdapterLoadResult r : providerResults)
            b.append(r.toString()).append("\n");
        b.append("]");

        return b.toString();
    }
}
