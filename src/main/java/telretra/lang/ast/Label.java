package telretra.lang.ast;

import java.util.List;

/** A label, with its trailing colon. */
public sealed interface Label extends BlockItem
        permits IdentifierLabel, CaseLabel, DefaultLabel {

    /** The attributes written before the label. */
    List<AttributeSpecifier> attributes();
}
