4进入村长家。,800,false
H村长家
3/2.m,/t1.i,false,0
0 2,5
I
;
