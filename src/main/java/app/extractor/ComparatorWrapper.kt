package app.extractor

/**
 * Orders extracted streams for [site]; kind 0 puts the highest quality rank first.
 */
class ComparatorWrapper(private val kind: Int, private val site: SiteExtractor) : Comparator<ExtractorStream> {
    override fun compare(a: ExtractorStream, b: ExtractorStream): Int =
        site.parseQualityRank(b.quality).compareTo(site.parseQualityRank(a.quality))
}
