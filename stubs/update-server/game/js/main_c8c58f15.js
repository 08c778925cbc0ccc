console.log("game main");
