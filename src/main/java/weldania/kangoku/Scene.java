/*
 * Scene states that GameView's loop dispatches on each frame.
 */
package weldania.kangoku;

public enum Scene{
	//場面種別 -- タイトル、プロローグ、本編、エンディング、エンド
	TITLE, PROLOGUE, MAIN, ENDING, ENDING1, ENDING2, GAMEEND
}
