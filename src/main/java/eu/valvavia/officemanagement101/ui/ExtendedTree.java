package eu.valvavia.officemanagement101.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Tree;

/**
 * The project's Tree type, so nodes can be named as ExtendedTree.Node.
 */
public class ExtendedTree extends Tree {

	public ExtendedTree(Skin skin) {
		super(skin);
	}

	public static class Node extends Tree.Node {

		public Node(Actor actor) {
			super(actor);
		}
	}
}
