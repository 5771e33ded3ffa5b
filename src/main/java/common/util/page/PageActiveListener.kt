package common.util.page

/** A page told when it becomes active or inactive; returns whether it is now active. */
interface PageActiveListener {
    fun setPageActive(active: Boolean): Boolean
}
