package ice.pilots.html4;

/**
 * Detail that a parser progress report may carry; it is passed on unchanged as the old value of
 * the "contentLoadingProgress" property change (the parser of this package sends none).
 */
public final class ProgressDetail {
}
