package uk.co.deanwild.materialshowcaseview

/** Stand-in for the showcase library's config, which no registry serves: the delay before each step, in ms. */
class ShowcaseConfig {
    var delay = 0L
}
