package org.wellarel.css;

import java.util.Set;

/**
 * An @import rule; media is null when none of its media is accepted by the parser.
 */
public class ImportRule {
    public final String uri;
    public final Set media;

    public ImportRule(String uri, Set media) {
        this.uri = uri;
        this.media = media;
    }
}
