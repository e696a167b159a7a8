/*
 * Shows call statistics as three text blocks. onStart reads the display flag from the fragment
 * arguments and hides the whole view unless it is set; updateEncoderStatistics, called with each
 * batch of WebRTC reports, fills the first line with CPU and battery from the monitor given to
 * setCpuMonitor plus a track count, and the other two blocks with every value of the active
 * candidate pair and of each ssrc report. Tapping the first line toggles the two detail blocks.
 */
package unique.packagename.calling;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.webrtc.StatsReport;

import unique.packagename.R;

/**
 * Call statistics overlay of the call screen: CPU load and, when tapped, the details of the active connection and of
 * the media tracks, refreshed from the peer connection's statistics. It shows only when the call was started with
 * {@link CallActivity#EXTRA_DISPLAY_HUD}.
 */
public class HudFragment2 extends Fragment {

    private View root;
    private TextView callStats;
    private TextView connectionStats;
    private TextView mediaStats;
    /**
     * Copied from the arguments in onStart; while false, statistic updates are dropped.
     */
    private boolean displayHud;
    /**
     * Starts false, so the detail blocks are hidden until the first tap.
     */
    private boolean detailsShown;
    private CpuMonitor cpuMonitor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.hud_fragment2, container, false);
        callStats = (TextView) root.findViewById(R.id.hud_stat_call);
        connectionStats = (TextView) root.findViewById(R.id.hud_stat_connection);
        mediaStats = (TextView) root.findViewById(R.id.hud_stat_media);
        callStats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                detailsShown = !detailsShown;
                showDetails();
            }
        });
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        Bundle args = getArguments();
        displayHud = args != null && args.getBoolean(CallActivity.EXTRA_DISPLAY_HUD, false);
        // INVISIBLE keeps the overlay's space in the layout while it is hidden.
        root.setVisibility(displayHud ? View.VISIBLE : View.INVISIBLE);
        showDetails();
    }

    public void setCpuMonitor(CpuMonitor cpuMonitor) {
        this.cpuMonitor = cpuMonitor;
    }

    /**
     * Shows the latest statistics; ignored while the overlay is not displayed.
     */
    public void updateEncoderStatistics(final StatsReport[] reports) {
        // Updates touch views, so they are skipped until the fragment is resumed and its view
        // exists.
        if (!isResumed() || !displayHud || root == null) {
            return;
        }
        StringBuilder call = new StringBuilder();
        if (cpuMonitor != null) {
            call.append("CPU ").append(cpuMonitor.getCpuUsageCurrent()).append("% (avg ")
                    .append(cpuMonitor.getCpuUsageAverage()).append("%)");
            int battery = cpuMonitor.getBatteryLevel();
            if (battery >= 0) {
                call.append(", battery ").append(battery).append('%');
            }
        }
        StringBuilder connection = new StringBuilder();
        StringBuilder media = new StringBuilder();
        int tracks = 0;
        for (StatsReport report : reports) {
            // Only the candidate pair whose googActiveConnection value is the string "true" is
            // shown.
            if ("googCandidatePair".equals(report.type) && "true".equals(valueOf(report, "googActiveConnection"))) {
                appendValues(connection, report);
            } else if ("ssrc".equals(report.type)) {
                tracks++;
                // Report ids ending in _send are labelled as outgoing tracks; every other ssrc
                // report is labelled recv.
                media.append(report.id.endsWith("_send") ? "send " : "recv ");
                appendValues(media, report);
            }
        }
        // The separator is added only when CPU text came first, giving "CPU 12% (avg 10%), 2
        // track(s)" with a monitor and "2 track(s)" without.
        if (call.length() > 0) {
            call.append(", ");
        }
        call.append(tracks).append(" track(s)");
        callStats.setText(call.toString());
        connectionStats.setText(connection.toString());
        mediaStats.setText(media.toString());
    }

    private void showDetails() {
        int visibility = detailsShown ? View.VISIBLE : View.GONE;
        connectionStats.setVisibility(visibility);
        mediaStats.setVisibility(visibility);
    }

    /**
     * The first value with the given name, or null when the report lacks it.
     */
    private static String valueOf(StatsReport report, String name) {
        for (StatsReport.Value value : report.values) {
            if (value.name.equals(name)) {
                return value.value;
            }
        }
        return null;
    }

    private static void appendValues(StringBuilder sb, StatsReport report) {
        for (StatsReport.Value value : report.values) {
            sb.append(value.name).append(": ").append(value.value).append('\n');
        }
    }
}
