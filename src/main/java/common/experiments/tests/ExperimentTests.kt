/*
 * In each map the keys are the stored override values and the values are the labels to show;
 * linkedMapOf keeps insertion order, so the no-override entry always lists first.
 */
package common.experiments.tests

/** Experiment 486: the NGL layout. [overrideOptions] maps each stored override to its label; "0" is none. */
object NglTest {
    val overrideOptions = linkedMapOf("0" to "(No override)", "1" to "Control", "2" to "NGL")
}

/** Experiment 613: the first-launch flow. [overrideOptions] maps each stored override to its label; "0" is none. */
object FirstLaunchTest {
    val overrideOptions = linkedMapOf("0" to "(No override)", "1" to "Control", "2" to "Treatment")
}
