class CalcParser extends Parser;
expr : INT (PLUS INT)* ;

class CalcLexer extends Lexer;
PLUS : '+' ;
INT : ('0'..'9')+ ;
WS : (' '|'\n') { $setType(Token.SKIP); } ;
