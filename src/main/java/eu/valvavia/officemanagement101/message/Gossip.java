/*
 * Holds a text key with up to three string parameters and an optional random smiley key, and turns
 * them into display text through T.get. Parameters become strings once, at construction, and read
 * rebuilds the fields in the same order that write emits them.
 */
package eu.valvavia.officemanagement101.message;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import eu.valvavia.officemanagement101.i18n.T;

public class Gossip implements KryoSerializable{

	private String text;
	private Array<String> parameters;
	private String smiley;

	public Gossip(String text, Object[] parameters){
		this.text = text;

		this.parameters = new Array<String>();
		for(Object object : parameters){
			this.parameters.add(object.toString());
		}
		smiley = "";
		// random(0,3) includes both ends, so one roll in four adds a smiley key, from "SMILEY_1"
		// to "SMILEY_6".
		if(MathUtils.random(0,3) == 0){
			smiley = "SMILEY_"+MathUtils.random(1,6);
		}

	}

	@Override
	public String toString() {
		// Picks the T.get overload by parameter count, so with four or more parameters only the
		// first three are passed. A blank smiley adds nothing; otherwise a space and the smiley's
		// T.get result are appended.
		if(parameters.size == 0){
			return T.get(text) + (smiley.trim().equalsIgnoreCase("")? "" : " "+T.get(smiley));
		}else if(parameters.size == 1){
			return T.get(text, parameters.get(0)) + (smiley.trim().equalsIgnoreCase("")? "" : " "+T.get(smiley));
		}else if(parameters.size == 2){
			return T.get(text, parameters.get(0), parameters.get(1)) + (smiley.trim().equalsIgnoreCase("")? "" : " "+T.get(smiley));
		}else{
			return T.get(text, parameters.get(0), parameters.get(1), parameters.get(2)) + (smiley.trim().equalsIgnoreCase("")? "" : " "+T.get(smiley));
		}
	}

	@Override
	public void write(Kryo kryo, Output output) {
		// The field order here must match read: text, parameter count, each parameter, then
		// smiley.
		output.writeString(text);
		output.writeInt(parameters.size);
		for (String parameter : parameters)
			output.writeString(parameter);
		output.writeString(smiley);
	}

	@Override
	public void read(Kryo kryo, Input input) {
		text = input.readString();
		int arraySize = input.readInt();
		parameters = new Array<String>();
		for(int i =0;i<arraySize;i++){
			parameters.add(input.readString());
		}
		smiley = input.readString();
	}

}
