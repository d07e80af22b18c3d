// Build identifier that the phone-side service and the lease must report.
final class CellBuild {
    /**
     * Matched against the lease's third field and the build reported by the phone service.
     */
    static final String ID = "a9a598445d57ec0d353847f637c22d73";
}
