/*
 * Holds one routine's routineId, name, dias interval and description exactly as set, with no
 * checks.
 */
package com.br.belreren.data.routine;

/**
 * A routine check from the server (table server_routines), due every dias days.
 */
public class Routine {
	private Long routineId;
	private String name;
	/**
	 * Boxed, so dias is null until set; unboxing it then throws NullPointerException.
	 */
	private Long dias;
	private String description;

	public Long getRoutineId() {
		return routineId;
	}

	public void setRoutineId(Long routineId) {
		this.routineId = routineId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getDias() {
		return dias;
	}

	public void setDias(Long dias) {
		this.dias = dias;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
