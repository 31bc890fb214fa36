/*
 * Image of a production's right side. Terminals add their bracket and non-terminals splice in
 * their left image's vertices, then adjacent matching pairs are cancelled.
 */
package dk.brics.servletvalidator.balancing.pimages;

import dk.brics.servletvalidator.balancing.ParenthesisModel;
import dk.brics.servletvalidator.grammar.AlphabetSymbol;
import dk.brics.servletvalidator.grammar.NonTerminal;
import dk.brics.servletvalidator.grammar.Terminal;

import java.util.LinkedList;
import java.util.Map;

public class ParenthesisRightImage extends ParenthesisImage
{
    public ParenthesisRightImage(LinkedList< AlphabetSymbol > string, Map< NonTerminal, ParenthesisLeftImage > images, ParenthesisModel m)
    {
        super(m);
        for(AlphabetSymbol a : string) {
            if(a instanceof Terminal) {
                addTerminal((Terminal) a);
            }
            else {
                // Each non-terminal in the string must already have a left image in the map.
                addExisting(images.get(a));
            }
        }

        removeMatching();
    }

}
