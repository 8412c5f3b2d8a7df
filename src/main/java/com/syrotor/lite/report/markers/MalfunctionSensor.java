/*
 * Writes a marker, using the report message and identifier, for each fatal reportable when it is
 * activated and when it is deactivated. The sensor registers with the lifecycle when it is
 * constructed. On the deactivation path, fatal performance events update a remembered grouping key
 * and identifier, which are used to suppress a repeated marker.
 */
package com.syrotor.lite.report.markers;

import com.syrotor.lite.report.BaseReport;
import com.syrotor.lite.report.Reportable;
import com.syrotor.lite.performance.PerformanceEvent;
import com.syrotor.lite.system.SystemServices;
import com.syrotor.lite.system.SystemStateListener;
import com.syrotor.lite.system.storage.markers.Marker;

public class MalfunctionSensor extends BaseSensor implements SystemStateListener {
    private String lastGroupingKey;
    private String lastIdentifier;

    @Override
    public final void onDeactivated(final Reportable reportable) {
        if (reportable.isFatal()) {
            if (reportable instanceof PerformanceEvent) {
                final PerformanceEvent performanceEvent = (PerformanceEvent) reportable;
                // Skip a repeat of the performance event that produced the latest marker
                if (((Marker) this.system.getModules().getMarkerStore().findMarkers(1, Long.valueOf(0L)).get(0)).getIdentifier().equals(this.lastIdentifier) && performanceEvent.getGroupingKey().equals(this.lastGroupingKey)) {
                    return;
                }
                // Only fatal performance events update the remembered pair; other reportables
                // neither check it nor change it.
                this.lastGroupingKey = performanceEvent.getGroupingKey();
                this.lastIdentifier = performanceEvent.getIdentifier();
            }
            // Fatal reportables must be BaseReport instances, because the cast supplies the marker
            // identifier.
            this.system.getModules().getMarkerStore().addMarker(reportable.getReportMessage(), ((BaseReport) reportable).getIdentifier(), -1L);
        }
    }

    @Override
    public final void onReset() {
    }

    @Override
    public final void onActivated(final Reportable reportable) {
        // Non-fatal reportables produce no marker on either transition. Activation has no repeat
        // check.
        if (reportable.isFatal()) {
            this.system.getModules().getMarkerStore().addMarker(reportable.getReportMessage(), ((BaseReport) reportable).getIdentifier(), -1L);
        }
    }

    public MalfunctionSensor(SystemServices systemServices) {
        super(systemServices);
        systemServices.getLifecycle().register(this);
    }
}
