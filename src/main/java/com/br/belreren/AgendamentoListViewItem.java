/*
 * A plain holder for one scheduling row: the vehicle plate, date and status texts, a confirmed
 * date, an icon value and an id. AgendamentoListViewAdapter reads these to fill a list row.
 */
package com.br.belreren;

public class AgendamentoListViewItem{
	
	private long id;
	private String agendamento_placa_listviewItem;
	private String agendamento_data_listviewItem;
	private String agendamento_status_listviewItem;
 
	private String date_confirmed;
 	private Integer icon;
 	
	/**
	 * Defaults are empty plate, date and status, icon -1 and id 0. Neither constructor sets
	 * date_confirmed, so it stays null until setDate_confirmed is called.
	 */
	public AgendamentoListViewItem(){
		this("", "", "", -1, 0);
	}
	
	/**
	 * The arguments come in the order plate, date, status, icon, id. Both texts passed here are
	 * shown by the adapter, and the status decides its icon colour.
	 */
	public AgendamentoListViewItem(String agendamento_placa_listviewItem, String agendamento_data_listviewItem, String agendamento_status_listviewItem, int icon, long id){
		this.agendamento_placa_listviewItem = agendamento_placa_listviewItem;
		this.agendamento_data_listviewItem = agendamento_data_listviewItem;
		this.agendamento_status_listviewItem = agendamento_status_listviewItem;
		this.icon = icon;
		this.id = id;
	}
	
	public void setAgendamento_placa_listviewItem(
			String agendamento_placa_listviewItem) {
		this.agendamento_placa_listviewItem = agendamento_placa_listviewItem;
	}
	public String getAgendamento_placa_listviewItem() {
		return agendamento_placa_listviewItem;
	}
	
	public void setAgendamento_data_listviewItem(
			String agendamento_data_listviewItem) {
		this.agendamento_data_listviewItem = agendamento_data_listviewItem;
	}
	public String getAgendamento_data_listviewItem() {
		return agendamento_data_listviewItem;
	}
	
	public void setAgendamento_status_listviewItem(
			String agendamento_status_listviewItem) {
		this.agendamento_status_listviewItem = agendamento_status_listviewItem;
	}
	public String getAgendamento_status_listviewItem() {
		return agendamento_status_listviewItem;
	}
	
	public void setIcon(Integer icon){
		this.icon = icon;
	}
	public Integer getIcon(){
		return icon;
	}

	public long getId() {
		return id;
	}

	/**
	 * Takes an int and widens it into the long id, so ids above the int range can only come
	 * through the constructor.
	 */
	public void setId(int agendamentoId) {
		this.id = agendamentoId;
	}

	/**
	 * The adapter shows this in place of the scheduled date whenever it is not the empty string.
	 */
	public String getDate_confirmed() {
		return date_confirmed;
	}

	public void setDate_confirmed(String date_confirmed) {
		this.date_confirmed = date_confirmed;
	}
}
