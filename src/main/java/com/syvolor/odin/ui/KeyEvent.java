/*
 * Describes one keyboard event as a subclass of InputEvent. It holds a type saying whether the key
 * was pressed, released or typed, a numeric key code from the VK_ table, and the character
 * produced. All three fields are public and the constructor only forwards the allocator, so
 * whoever creates the event fills them in afterwards. The static keyCode2String turns a code into
 * a short printable label, and the toString hook appends the three fields after what InputEvent
 * writes.
 */
package com.syvolor.odin.ui;

import com.syvolor.odin.utils.Allocator;

/**
 * A freshly built event holds Java's default zeros, which read as KEY_PRESSED, VK_UNDEFINED and
 * CHAR_UNDEFINED. An event whose fields were never set therefore looks like a press of an
 * undefined key, not like an empty event.
 */
public class KeyEvent extends InputEvent {
        
        // Type
        public final static int KEY_PRESSED = 0;
        public final static int KEY_RELEASED = 1;
        public final static int KEY_TYPED = 2;        
        public int type;
                
        // Key code
        public int keyCode;
        /**
         * Key codes form a dense range from 0 to 109, with VK_UNDEFINED at 0 and every other
         * constant distinct, so a code can index an array of VK_TOTAL_KEYS entries. The order is
         * neither alphabetical nor numeric: Escape is 1, F1 to F12 are 2 to 13, and the rest
         * follow the rows of a standard keyboard.
         */
        public final static int VK_UNDEFINED = 0;
        /**
         * Digits run 1 to 9 and then 0, so VK_1 is 15 and VK_0 is 24. Code minus VK_0 does not
         * give the digit, while VK_1 + n - 1 gives digit n only for n from 1 to 9.
         */
        public final static int VK_1 = 15;
        public final static int VK_2 = 16;
        public final static int VK_3 = 17;
        public final static int VK_4 = 18;
        public final static int VK_5 = 19;
        public final static int VK_6 = 20;
        public final static int VK_7 = 21;
        public final static int VK_8 = 22;
        public final static int VK_9 = 23;
        public final static int VK_0 = 24;
        public final static int VK_MINUS = 25;
        public final static int VK_EQUALS = 26;
        public final static int VK_BACK_SPACE = 27;
        public final static int VK_TAB = 28;
        /**
         * Letters follow keyboard row order, not the alphabet: VK_Q is 29 and VK_A is 43. Code
         * minus VK_A is therefore no letter index, and VK_B (60) is larger than VK_Z (56).
         */
        public final static int VK_Q = 29;
        public final static int VK_W = 30;
        public final static int VK_E = 31;
        public final static int VK_R = 32;
        public final static int VK_T = 33;
        public final static int VK_Y = 34;
        public final static int VK_U = 35;
        public final static int VK_I = 36;
        public final static int VK_O = 37;
        public final static int VK_P = 38;
        public final static int VK_OPEN_BRACKET = 39;
        public final static int VK_CLOSE_BRACKET = 40;
        public final static int VK_BACK_SLASH = 41;
        public final static int VK_CAPS_LOCK = 42;
        public final static int VK_A = 43;
        public final static int VK_S = 44;
        public final static int VK_D = 45;
        public final static int VK_F = 46;
        public final static int VK_G = 47;
        public final static int VK_H = 48;
        public final static int VK_J = 49;
        public final static int VK_K = 50;
        public final static int VK_L = 51;
        public final static int VK_SEMICOLON = 52;
        public final static int VK_QUOTE = 53;
        public final static int VK_ENTER = 54;
        public final static int VK_LEFT_SHIFT = 55;
        public final static int VK_Z = 56;
        public final static int VK_X = 57;
        public final static int VK_C = 58;
        public final static int VK_V = 59;
        public final static int VK_B = 60;
        public final static int VK_N = 61;
        public final static int VK_M = 62;
        public final static int VK_COMMA = 63;
        public final static int VK_PERIOD = 64;
        public final static int VK_FRONT_SLASH = 65;
        public final static int VK_RIGHT_SHIFT = 66;
        public final static int VK_LEFT_CONTROL = 67;
        public final static int VK_LEFT_WINDOWS = 68;
        public final static int VK_LEFT_ALT = 69;
        public final static int VK_SPACE = 70;
        public final static int VK_RIGHT_ALT = 71;
        public final static int VK_RIGHT_WINDOWS = 72;        
        public final static int VK_CONTEXT_MENU = 73;
        public final static int VK_RIGHT_CONTROL = 74;
        public final static int VK_PRINTSCREEN = 75;
        public final static int VK_SCROLL_LOCK = 76;
        public final static int VK_PAUSE = 77;
        public final static int VK_INSERT = 78;
        public final static int VK_HOME = 79;
        public final static int VK_PAGE_UP = 80;
        public final static int VK_DELETE = 81;
        public final static int VK_END = 82;
        public final static int VK_PAGE_DOWN = 83;
        public final static int VK_UP = 84;
        public final static int VK_LEFT = 85;
        public final static int VK_DOWN = 86;
        public final static int VK_RIGHT = 87;
        public final static int VK_NUM_LOCK = 88;
        public final static int VK_DIVIDE = 89;
        /**
         * Keypad digits come in rows of three, 7 to 9, then 4 to 6, then 1 to 3, then 0, so they
         * are not in numeric order either.
         */
        public final static int VK_MULTIPLY = 90;
        public final static int VK_SUBTRACT = 91;
        public final static int VK_NUMPAD7 = 92;
        public final static int VK_NUMPAD8 = 93;
        public final static int VK_NUMPAD9 = 94;
        public final static int VK_ADD = 95;
        public final static int VK_NUMPAD4 = 96;
        public final static int VK_NUMPAD5 = 97;
        public final static int VK_NUMPAD6 = 98;
        public final static int VK_NUMPAD1 = 99;
        public final static int VK_NUMPAD2 = 100;
        public final static int VK_NUMPAD3 = 101;
        public final static int VK_NUMPAD0 = 102;
        public final static int VK_DECIMAL = 103;
        public final static int VK_NUMPADENTER = 104;
        public final static int VK_DPAD_CENTER = 105;
        public final static int VK_DPAD_DOWN = 106;
        public final static int VK_DPAD_LEFT = 107;
        public final static int VK_DPAD_RIGHT = 108;
        public final static int VK_DPAD_UP = 109;
        /**
         * The function keys and Escape are declared here but take the lowest values, 1 to 13,
         * below VK_BACK_QUOTE at 14 and the number row from 15.
         */
        public final static int VK_F1 = 2;
        public final static int VK_F2 = 3;
        public final static int VK_F3 = 4;
        public final static int VK_F4 = 5;
        public final static int VK_F5 = 6;
        public final static int VK_F6 = 7;
        public final static int VK_F7 = 8;
        public final static int VK_F8 = 9;
        public final static int VK_F9 = 10;
        public final static int VK_F10 = 11;
        public final static int VK_F11 = 12;
        public final static int VK_F12 = 13;
        public final static int VK_ESCAPE = 1;
        public final static int VK_BACK_QUOTE = 14;
        /**
         * One past the highest code, VK_DPAD_UP at 109, so it serves as an array length or an
         * exclusive loop bound. It is not a key itself, and keyCode2String returns an empty string
         * for it.
         */
        public final static int VK_TOTAL_KEYS = 110;
        
        // Key char
        public char keyChar;
        /**
         * The zero char. keyChar also starts at zero, so an unset keyChar cannot be told apart
         * from CHAR_UNDEFINED.
         */
        public final static char CHAR_UNDEFINED = 0;
        
        /**
         * Only forwards the allocator to InputEvent; type, keyCode and keyChar keep their zero
         * defaults until set.
         */
        public KeyEvent(Allocator allocator) {
                super(allocator);
        }
        
        /**
         * Appends to the given buffer, calling super first so the InputEvent fields come before
         * these three. Type and code are printed as numbers, not as keyCode2String labels, so a
         * press of A shows as type=0, code=43 followed by the char.
         */
        @Override
        protected void toString(StringBuffer buf) {
                super.toString(buf);
                buf.append(", type=").append(type);
                buf.append(", code=").append(keyCode);
                // keyChar is appended as a character, so CHAR_UNDEFINED puts a NUL character into
                // the buffer rather than the digit 0.
                buf.append(", char=").append(keyChar);
        }
        
        /**
         * Maps a code to a short label through one switch. Every code from 0 to 109 has a case
         * with a non-empty label, and VK_UNDEFINED gives "undefined". Any other value, such as -1
         * or VK_TOTAL_KEYS, falls to the default and gives an empty string. Labels are not unique:
         * VK_NUMPAD7 and VK_7 both give "7", and VK_ENTER and VK_NUMPADENTER both give "ENTER", so
         * a label cannot be mapped back to one code.
         */
        public static String keyCode2String(int code) {
                String s;
                switch (code) {
                        case VK_1: s = "1"; break;  
                        case VK_2: s = "2"; break;  
                        case VK_3: s = "3"; break;  
                        case VK_4: s = "4"; break;   
                        case VK_5: s = "5"; break;  
                        case VK_6: s = "6"; break; 
                        case VK_7: s = "7"; break;  
                        case VK_8: s = "8"; break;  
                        case VK_9: s = "9"; break;  
                        case VK_0: s = "0"; break;  
                        case VK_MINUS: s = "-"; break;  
                        case VK_EQUALS: s = "="; break;  
                        case VK_BACK_SPACE: s = "BS"; break;  
                        case VK_TAB: s = "TAB"; break;   
                        case VK_Q: s = "Q"; break;  
                        case VK_W:  s = "W"; break; 
                        case VK_E: s = "E"; break;  
                        case VK_R: s = "R"; break;  
                        case VK_T: s = "T"; break;  
                        case VK_Y: s = "Y"; break;  
                        case VK_U: s = "U"; break;  
                        case VK_I: s = "I"; break;  
                        case VK_O: s = "O"; break;  
                        case VK_P: s = "P"; break;  
                        case VK_OPEN_BRACKET: s = "["; break;  
                        case VK_CLOSE_BRACKET: s = "]"; break;  
                        case VK_BACK_SLASH: s = "\\"; break;  
                        case VK_CAPS_LOCK: s = "CAP"; break;  
                        case VK_S: s = "S"; break; 
                        case VK_A: s = "A"; break;
                        case VK_D: s = "D"; break;  
                        case VK_F: s = "F"; break;  
                        case VK_G: s = "G"; break;  
                        case VK_H: s = "H"; break;  
                        case VK_J: s = "J"; break;   
                        case VK_K: s = "K"; break;   
                        case VK_L: s = "L"; break;   
                        case VK_SEMICOLON: s = ";"; break;  
                        case VK_QUOTE: s = "'"; break;  
                        case VK_ENTER: s = "ENTER"; break;  
                        case VK_LEFT_SHIFT: s = "LSHIFT"; break;  
                        case VK_Z: s = "Z"; break;  
                        case VK_X: s = "X"; break;  
                        case VK_C: s = "C"; break;  
                        case VK_V: s = "V"; break;  
                        case VK_B: s = "B"; break;  
                        case VK_N: s = "N"; break;  
                        case VK_M: s = "M"; break;  
                        case VK_COMMA: s = ","; break;  
                        case VK_PERIOD: s = "."; break;         
                        case VK_FRONT_SLASH: s = "/"; break;  
                        case VK_RIGHT_SHIFT: s = "RSHIFT"; break;  
                        case VK_LEFT_CONTROL: s = "LCNTRL"; break; 
                        // Left Alt is labelled ALT while right Alt is RALT; the other left-hand
                        // keys carry an L prefix, as in LSHIFT, LCNTRL and LWIN.
                        case VK_LEFT_ALT: s = "ALT"; break;  
                        case VK_LEFT_WINDOWS: s = "LWIN"; break;  
                        case VK_SPACE: s = "SPACE"; break;  
                        case VK_RIGHT_ALT: s = "RALT"; break;  
                        case VK_RIGHT_WINDOWS: s = "RWIN"; break;  
                        case VK_CONTEXT_MENU: s = "MENU"; break;  
                        case VK_RIGHT_CONTROL: s = "RCTRL"; break;  
                        case VK_SCROLL_LOCK: s = "SLOCK"; break;  
                        case VK_F1: s = "F1"; break;  
                        case VK_F2: s = "F2"; break;  
                        case VK_F3: s = "F3"; break;  
                        case VK_F4: s = "F4"; break;  
                        case VK_F5: s = "F5"; break;  
                        case VK_F6: s = "F6"; break;  
                        case VK_F7: s = "F7"; break;  
                        case VK_F8: s = "F8"; break;  
                        case VK_F9: s = "F9"; break;  
                        case VK_F10: s = "F10"; break;   
                        case VK_F11: s = "F11"; break;   
                        case VK_F12: s = "F12"; break;  
                        case VK_ESCAPE: s = "ESC"; break;  
                        case VK_PAUSE: s = "PAUSE"; break;  
                        case VK_BACK_QUOTE: s = "`"; break;  
                        case VK_INSERT: s = "INS"; break;  
                        case VK_HOME: s = "HOME"; break;  
                        case VK_PAGE_UP: s = "PGUP"; break;  
                        case VK_DELETE: s = "DEL"; break;  
                        case VK_END: s = "END"; break;  
                        case VK_PAGE_DOWN: s = "PGDW"; break;  
                        case VK_RIGHT: s = "RIGHT"; break;  
                        case VK_LEFT: s = "LEFT"; break;   
                        case VK_DOWN: s = "DOWN"; break;  
                        case VK_UP: s = "UP"; break;   
                        case VK_PRINTSCREEN: s = "PRT"; break;  
                        case VK_NUM_LOCK: s = "NLOCK"; break;
                        case VK_DIVIDE: s = "DIV"; break;  
                        case VK_MULTIPLY:  s = "MUL"; break;  
                        case VK_SUBTRACT: s = "SUB"; break;  
                        case VK_NUMPAD7: s = "7"; break;  
                        case VK_NUMPAD8: s = "8"; break;  
                        case VK_NUMPAD9: s = "9"; break;  
                        case VK_ADD: s = "ADD"; break;  
                        case VK_NUMPAD4: s = "4"; break;  
                        case VK_NUMPAD5: s = "5"; break;  
                        case VK_NUMPAD6: s = "6"; break;  
                        case VK_NUMPAD1: s = "1"; break;  
                        case VK_NUMPAD2: s = "2"; break;  
                        case VK_NUMPAD3: s = "3"; break;  
                        case VK_NUMPAD0: s = "0"; break;   
                        // Keypad operator keys get short names (DIV, MUL, SUB, ADD, DEC) rather
                        // than symbols, so their labels differ from those of VK_MINUS,
                        // VK_FRONT_SLASH and VK_PERIOD.
                        case VK_DECIMAL: s = "DEC"; break;  
                        case VK_NUMPADENTER: s = "ENTER"; break;   
                        case VK_DPAD_CENTER: s = "D-CENTER"; break;  
                        case VK_DPAD_DOWN: s = "D-DOWN"; break;  
                        case VK_DPAD_LEFT: s = "D-LEFT"; break;  
                        case VK_DPAD_RIGHT: s = "D-RIGHT"; break;  
                        case VK_DPAD_UP: s = "D-UP"; break;  
                        case VK_UNDEFINED: s = "undefined"; break;
                        // Reached only by values outside 0 to 109, since each constant in that
                        // range has its own case.
                        default: s = ""; break;
                }
                return s;
        }
}
