package zero.cli.tasks.repo.management;

/**
 * One resolved dependency of an application: organisation, module name and revision.
 */
public class Dependency {

    private final String org;
    private final String name;
    private final String revision;

    public Dependency(String org, String name, String revision) {
        this.org = org;
        this.name = name;
        this.revision = revision;
    }

    /** "org:name" */
    public String getOrgName() {
        // For example "org.example:core"; a missing part shows as "null".
        return org + ":" + name;
    }

    public String getRevision() {
        return revision;
    }
}
