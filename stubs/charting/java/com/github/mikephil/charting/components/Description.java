/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no reachable registry serves.
 * It holds only the members SchoolDashboardFragment and its layout use: it keeps the data sets and
 * LineChart draws them as plain lines.
 */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
