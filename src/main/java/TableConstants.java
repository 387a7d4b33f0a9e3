/**
 * Holds four five-entry short constant tables, available to any implementing class.
 */
interface TableConstants {

	short pointTableA[] = { 60, 100, 65, 170, 165 };
	
	short pointTableB[] = { 140, 150, 190, 140, 180 };
	
	short pointTableC[] = { 50, 100, 65, 170, 165 };
	
	short pointTableD[] = { 80, 110, 150, 80, 140 };
}
