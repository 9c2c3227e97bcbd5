// Stand-in for the IDE host (com.bea.ide): the base of an action, which the IDE calls with actionPerformed.
package com.bea.ide.actions;

import java.awt.event.ActionListener;

public abstract class DefaultAction implements ActionListener {
}
