/*
 * Represents one car record: an internal id, an external id, a description, a plate, a load, three
 * equipment flags, a tag id, an import value and a visibility flag. The constructors differ in
 * whether the id is given (otherwise -1) and whether visibility is given (otherwise VISIBLE). No
 * constructor sets imported, so it stays 0 until setImported is called.
 */
package cz.sytanor.android.asap.db;

public class Car {
	/**
	 * The only named values for visibility; setVisibility and the constructors accept any int
	 * without checking it.
	 */
	public static final int VISIBLE = 1;
	public static final int INVISIBLE = 0;

	private int id;
	private long extId;
	private String desc;
	private String plate;
	private double load;
	private boolean arm;
	private boolean winch;
	private boolean repair;
	private String tagId;
	private long imported;
	private int visibility;

	/**
	 * Leaves visibility at 0, which equals INVISIBLE, unlike the other constructors, which default
	 * to VISIBLE; id is 0 here rather than -1.
	 */
	public Car() {

	}

	public Car(int id, long extId, String desc, String plate, double load, boolean arm, boolean winch, boolean repair, String tagId) {
		this.id = id;
		this.extId = extId;
		this.desc = desc;
		this.plate = plate;
		this.load = load;
		this.arm = arm;
		this.winch = winch;
		this.repair = repair;
		this.tagId = tagId;
		this.visibility = VISIBLE;
	}

	/**
	 * Puts -1 in id rather than the default 0. desc, plate and tagId are all Strings, so passing
	 * them in the wrong order still compiles.
	 */
	public Car(long extId, String desc, String plate, double load, boolean arm, boolean winch, boolean repair, String tagId) {
		this.id = -1;
		this.extId = extId;
		this.desc = desc;
		this.plate = plate;
		this.load = load;
		this.arm = arm;
		this.winch = winch;
		this.repair = repair;
		this.tagId = tagId;
		this.visibility = VISIBLE;
	}

	public Car(int id, long extId, String desc, String plate, double load, boolean arm, boolean winch, boolean repair, String tagId, int visibility) {
		this.id = id;
		this.extId = extId;
		this.desc = desc;
		this.plate = plate;
		this.load = load;
		this.arm = arm;
		this.winch = winch;
		this.repair = repair;
		this.tagId = tagId;
		this.visibility = visibility;
	}

	public Car(long extId, String desc, String plate, double load, boolean arm, boolean winch, boolean repair, String tagId, int visibility) {
		this.id = -1;
		this.extId = extId;
		this.desc = desc;
		this.plate = plate;
		this.load = load;
		this.arm = arm;
		this.winch = winch;
		this.repair = repair;
		this.tagId = tagId;
		this.visibility = visibility;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setExtId(long extId) {
		this.extId = extId;
	}

	public long getExtId() {
		return extId;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getDesc() {
		return desc;
	}

	public void setPlate(String plate) {
		this.plate = plate;
	}

	public String getPlate() {
		return plate;
	}

	public void setLoad(double load) {
		this.load = load;
	}

	public double getLoad() {
		return load;
	}

	public void setArm(boolean arm) {
		this.arm = arm;
	}

	public boolean getArm() {
		return arm;
	}

	public void setWinch(boolean winch) {
		this.winch = winch;
	}

	public boolean getWinch() {
		return winch;
	}

	public void setRepair(boolean repair) {
		this.repair = repair;
	}

	public boolean getRepair() {
		return repair;
	}

	public void setTagId(String tagId) {
		this.tagId = tagId;
	}

	public String getTagId() {
		return tagId;
	}

	public void setImported(long imported) {
		this.imported = imported;
	}

	public long getImported() {
		return imported;
	}

	public void setVisibility(int visibility) {
		this.visibility = visibility;
	}

	public int getVisibility() {
		return visibility;
	}
}
