package ca.pelriria.scpreader.utils;

//Describes the different ways the list can be ordered
public enum ListSortType {
	SEQUENTIAL,
	UNREAD_FIRST,
	RATING
}
