package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import core.metrics.MetricFormatter
import core.metrics.MetricTypeFormatter
import core.util.getColorFromAttribute
import flipboard.model.Metric

/**
 * Shows the counts for the different metric types.
 * The views for each metric are created as needed.
 */
class MetricBar(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    /**
     * One view per metric type, in insertion order.
     */
    private val metricViews = LinkedHashMap<String, MetricView>()
    var onMetricClickListener: ((String) -> Unit)? = null
    /**
     * By default nothing is selectable, so selectedMetric ignores every value until a predicate is
     * set.
     */
    var selectableMetric: (String?) -> Boolean = { _ -> false }
    var selectedTextColor: Int = 0
    var unselectedTextColor: Int = 0

    /**
     * The currently selected metric.
     */
    var selectedMetric: String? = null
        set(selectedMetric) {
            // A value the predicate rejects is dropped and the previous selection stays. Null is
            // stored only if the predicate accepts null.
            if (selectableMetric(selectedMetric)) {
                field = selectedMetric
                // Every view is updated, so at most the matching one is selected.
                for ((key, value) in metricViews) {
                    value.isSelected = selectedMetric == key
                }
            }
        }

    init {
        // Initialize the default text colors
        selectedTextColor = context.getColorFromAttribute(R.attr.metricSelectedTextColor)
        unselectedTextColor = context.getColorFromAttribute(R.attr.metricUnselectedTextColor)
        orientation = HORIZONTAL
    }

    /**
     * Add a view for the specified metric.
     *
     * @param metric the metric
     */
    fun addMetric(metric: Metric) {
        val type = metric.type
        // A metric with no type, or with a type already shown, is skipped. New values go through
        // updateMetric.
        if (type != null && !metricViews.containsKey(type)) {
            val metricView = MetricView(context)
            metricView.bindType(type)
            metricView.setNameAndValue(MetricFormatter.getName(metric), metric.value)
            addView(metricView)
            metricViews[type] = metricView
        }
    }

    /**
     * Removes the view for the specified metric.
     *
     * @param metricType the metric type to remove
     */
    fun removeMetric(metricType: String) {
        if (metricViews.containsKey(metricType)) {
            removeView(metricViews[metricType])
            metricViews.remove(metricType)
        }
    }

    /**
     * Adds views for the given metrics and sets which metrics can be selected.
     *
     * @param metrics the metrics to show
     * @param isSelectableMetric whether a metric type can be selected
     */
    fun setMetrics(metrics: List<Metric>, isSelectableMetric: (String?) -> Boolean) {
        // Set before adding so each new view sees the predicate. Existing views and the current
        // selection are not rechecked.
        this.selectableMetric = isSelectableMetric
        for (metricCount in metrics) {
            addMetric(metricCount)
        }
    }

    /**
     * Update the view for the specified metric, if one exists for it.
     *
     * @param metric        the metric
     * @param hideIfEmpty   whether the metric view should be hidden when the metric count is 0
     */
    fun updateMetric(metric: Metric, hideIfEmpty: Boolean = false) {
        // Does nothing when no view exists for the type, including a null type.
        metricViews[metric.type]?.let {
            it.setNameAndValue(MetricFormatter.getName(metric), metric.value)
            // Visibility follows the raw count, while the text shows the formatted value.
            it.visibility = if (metric.raw > 0 || !hideIfEmpty) View.VISIBLE else View.GONE
        }
    }

    /**
     * Update the view for the specified metric type.
     *
     * @param metricType    the metric type
     * @param count         the count
     * @param hideIfEmpty   whether the metric view should be hidden when the count is 0
     */
    fun updateMetricValue(metricType: String, count: Int, hideIfEmpty: Boolean = false) {
        metricViews[metricType]?.let {
            // The count is shown unformatted.
            it.setNameAndValue(MetricTypeFormatter.getName(metricType, count), count.toString())
            it.visibility = if (count > 0 || !hideIfEmpty) View.VISIBLE else View.GONE
        }
    }

    /**
     * An inner class, so it reads the bar's predicate, selection, colors and listener.
     */
    private inner class MetricView(context: Context) : LinearLayout(context) {
        private val nameTextView: TextView by bind(R.id.metric_bar_item_name)
        private val valueTextView: TextView by bind(R.id.metric_bar_item_value)

        init {
            LayoutInflater.from(context).inflate(R.layout.metric_bar_item, this)
            orientation = VERTICAL
            setBackgroundResource(R.drawable.metric_bar_item_background)
        }

        fun setNameAndValue(name: String?, value: String?) {
            nameTextView.text = name
            valueTextView.text = value
        }

        fun bindType(type: String) {
            setOnClickListener {
                if (selectableMetric(type)) {
                    selectedMetric = type
                    isSelected = true
                }
                // Runs on every click, whether or not the type is selectable.
                onMetricClickListener?.invoke(type)
            }
            // A view created after a selection was made shows it at once.
            isSelected = type == selectedMetric
        }

        override fun setSelected(isSelected: Boolean) {
            super.setSelected(isSelected)
            // Colors are read here, so changing them later recolors a view only when its selection
            // is set again.
            val textColor = if (isSelected) selectedTextColor else unselectedTextColor
            nameTextView.setTextColor(textColor)
            valueTextView.setTextColor(textColor)
        }
    }
}
