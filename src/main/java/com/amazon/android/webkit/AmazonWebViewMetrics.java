package com.amazon.android.webkit;

import java.util.Map;

/**
 * Class for getting the metrics of AmazonWebView.
 */
public class AmazonWebViewMetrics {


    /**
     * A single metric sample with its value, count and unit.
     */
    public static class Sample {

        /**
         * Value, count and unit are fixed at construction, so a Sample can be shared without
         * changing underneath its readers.
         */
        private final double value;
        private final int count;
        private final String unit;
        
        /**
         * Initializes value, count and unit of measurement.
         *
         * @param value the value of a sample.
         * @param count the count of a sample.
         * @param unit the unit of measurement.
         */
        public Sample(double value, int count, String unit) {
            this.value = value;
            this.count = count;
            this.unit = unit;
        }
        
        /**
         * Gets the value of a sample.
         *
         * @return the value
         */
        public double getValue() {
            return value;
        }
        
        /**
         * Gets the count of a sample.
         *
         * @return the count
         */
        public int getCount() {
            return count;
        }
        
        /**
         * Gets the unit of measurement.
         *
         * @return the unit
         */
        public String getUnit() {
            return unit;
        }
    }

    /**
     * Each metric category is kept in its own map, keyed by metric name; the maps are stored as
     * given, with no copy and no null check.
     */
    private final Map<String, Sample> counts;
    private final Map<String, String> properties;
    private final Map<String, Sample> times;
    private final Map<String, Sample> levels;

    /**
     * Instantiates a new amazon web view metrics.
     *
     * @param counts Map of key-value pairs of counts
     * @param properties Map of key-value pairs of properties
     * @param times Map of key-value pairs of times
     * @param levels Map of key-value pairs of levels
     */
    public AmazonWebViewMetrics(Map<String, Sample> counts, 
            Map<String, String> properties,
            Map<String, Sample> times, 
            Map<String, Sample> levels) {
        // Explicit call to Object's constructor; it has no effect beyond the implicit one.
        super();
        this.counts = counts;
        this.properties = properties;
        this.times = times;
        this.levels = levels;
    }


    /**
     * Gets the counts.
     * 
     * @return the map of counts.
     */
    public Map<String, Sample> getCounts() {
        // Returns the map passed to the constructor itself, so changes to it by either side are
        // visible to both.
        return counts;
    }
    
    /**
     * Gets the properties.
     *
     * @return the map of properties.
     */
    public Map<String, String> getProperties() {
        return properties;
    }
    
    /**
     * Gets the times.
     *
     * @return the map of times.
     */
    public Map<String, Sample> getTimes() {
        return times;
    }
    
    /**
     * Gets the levels.
     *
     * @return the map of levels.
     */
    public Map<String, Sample> getLevels() {
        return levels;
    }
}
