/*
 * Holds the chosen sort order for newspaper, message, company and goal lists, starting from fixed
 * defaults, and stores them with Kryo as four enum ordinals. Reading uses the save version from
 * SaveLoad: older saves lack later values, so those are read only when the version is high enough,
 * and an ordinal outside its enum keeps the default.
 */
package eu.valvavia.officemanagement101.menu;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import eu.valvavia.officemanagement101.campaign.sorting.GoalSorter;
import eu.valvavia.officemanagement101.company.sorting.CompanySorter;
import eu.valvavia.officemanagement101.message.MessageSorter;
import eu.valvavia.officemanagement101.newspaper.NewspaperSorter;
import eu.valvavia.officemanagement101.saving.SaveLoad;

public class SelectedSorters implements KryoSerializable {
	public NewspaperSorter newspaperSorter;
	public MessageSorter messageSorter;
	public CompanySorter companySorter;
	public GoalSorter goalSorter;
	
	public SelectedSorters() {
		newspaperSorter = NewspaperSorter.NEWSPAPER_SORTER_DATE_DESC;
		messageSorter = MessageSorter.MESSAGE_SORTER_DATE_DESC;
		companySorter = CompanySorter.COMPANY_SORTER_NAME;
		goalSorter = GoalSorter.GOAL_SORTER_COMPLETION;
	}

	@Override
	public void write(Kryo kryo, Output output) {
		// The write order must match read: newspaper, message, company, goal.
		output.writeInt(newspaperSorter.ordinal());
		output.writeInt(messageSorter.ordinal());
		output.writeInt(companySorter.ordinal());
		output.writeInt(goalSorter.ordinal());
	}

	@Override
	public void read(Kryo kryo, Input input) {
		int ordinal = input.readInt();
		if (ordinal < NewspaperSorter.values().length && ordinal >= 0) {
			newspaperSorter = NewspaperSorter.values()[ordinal];
		}
		// A save below version 664 holds only the newspaper value, so reading further ints would
		// consume bytes that belong to later data.
		if (SaveLoad.getVersion() >= 664) {
			ordinal = input.readInt();
			if (ordinal < MessageSorter.values().length && ordinal >= 0) {
				messageSorter = MessageSorter.values()[ordinal];
			}
		}
		if (SaveLoad.getVersion() >= 835) {
			ordinal = input.readInt();
			if (ordinal < CompanySorter.values().length && ordinal >= 0) {
				companySorter = CompanySorter.values()[ordinal];
			}
		}
		if (SaveLoad.getVersion() >= 921) {
			ordinal = input.readInt();
			if (ordinal < GoalSorter.values().length && ordinal >= 0) {
				goalSorter = GoalSorter.values()[ordinal];
			}
		}
	}

}
