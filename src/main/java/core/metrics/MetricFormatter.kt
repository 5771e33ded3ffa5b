/*
 * The label is the type with a capital first letter, plus "s" unless the count is 1 or the type
 * already ends in s.
 */
package core.metrics

import flipboard.model.Metric

/** The label of a metric: "Followers", "Magazines"... */
object MetricFormatter {
    fun getName(metric: Metric): String = MetricTypeFormatter.getName(metric.type ?: "", metric.raw.toInt())
}

/** The label of a metric type for a count: "Follower" for 1, "Followers" for other counts. */
object MetricTypeFormatter {
    /**
     * e.g. ("follower", 3) gives "Followers" and ("news", 3) gives "News".
     */
    fun getName(type: String, count: Int): String =
        type.replaceFirstChar { it.uppercase() } + if (count == 1 || type.endsWith("s")) "" else "s"
}
