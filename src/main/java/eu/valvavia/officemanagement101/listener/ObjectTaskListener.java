package eu.valvavia.officemanagement101.listener;

import com.esotericsoftware.kryo.KryoSerializable;

import eu.valvavia.officemanagement101.character.ObjectTask;

/**
 * Object task listener. Can be called on started, failed and finished task.
 */
public abstract class ObjectTaskListener implements KryoSerializable {

	/**
	 * Called when task started
	 *
	 * @param objectTask Object task
	 */
	public abstract void started(ObjectTask objectTask);

	/**
	 * Called if task finished successfully
	 *
	 * @param objectTask Object task
	 */
	public abstract void finished(ObjectTask objectTask);

	/**
	 * Called if task failed
	 *
	 * @param objectTask Object task
	 */
	public abstract void failed(ObjectTask objectTask);

}
