package signinclient;

/**
 * Type of the last SignInOptions constructor parameter; it carries nothing.
 */
final class OptionsMarker {
}
